/*
 * Lists the user's previously created omamori images and lets the user copy one into the shared
 * photo album. The history rows come from SqliteUserData and are held in omamoriList, which both
 * the list adapter and the row-click listener read by position. Each row shows the creation time,
 * the name and a thumbnail loaded from the app's private files directory. Tapping a row first
 * checks the storage write permission on versions before Android Q, then asks for confirmation and
 * calls saveImage. saveImage writes a JPEG either to a folder on external storage followed by a
 * media scan, or through MediaStore with a pending flag on Q and later.
 */
package net.obdefen.myojiFamilyTree2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OmamoriHistoryFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	
	SqliteUserData sqliteUserData;
	
	/**
	 * Starts empty and is replaced in onCreateView; the adapter and click listener read this field
	 * on each call, so they use the replacement list.
	 */
	List<Map<String, Object>> omamoriList = new ArrayList<Map<String, Object>>();
	ListView listView;
	
	private ProgressDialog progressDialog;
	/**
	 * Results of sdcardWriteReady; SAVE_TO_LOCAL only means storage is not mounted, and saveImage
	 * then saves nothing.
	 */
	private static final int SAVE_TO_SD = 0;
	private static final int SAVE_TO_LOCAL = 1;
	
	public OmamoriHistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		
		// Obtained here because it needs the activity and the assets, both available once the
		// fragment is attached.
		sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.omamori_history, container, false);
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics m = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(m);
		// Scales the 84 dp thumbnail size to pixels, e.g. a density of 2.0 gives 168 by 168
		// pixels.
		float density = m.density;

		omamoriList = sqliteUserData.getOmamoriHistory();
		
		listView = (ListView) view.findViewById(R.id.list);
		
		final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each call inflates a fresh row and discards the passed-in convertView, so every
				// row is rebuilt from the list entry.
				convertView = layoutInflater.inflate(R.layout.omamori_history_list, null);
				// A missing key or a non-numeric createdDate throws here; the error is printed and
				// the partly filled row is still returned.
				try {
					TextView textView = (TextView) convertView.findViewById(R.id.textView);
					// createdDate is in seconds and Date expects milliseconds, e.g. 1500000000
					// becomes 1500000000000.
					Date date = new Date(Long.parseLong(omamoriList.get(position).get("createdDate").toString()) * 1000);
					String dateStr = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
					textView.setText("作成日時：" + dateStr + "\n" + "名字：" + omamoriList.get(position).get("namae").toString());

					ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
					File file = new File(getActivity().getFilesDir(), omamoriList.get(position).get("imageName").toString());
					// When the image file is gone, the ImageView keeps whatever its layout
					// defines.
					if (file.exists()) {
						RequestCreator request = Picasso.get().load(file);
						// centerInside keeps the aspect ratio inside the square box without
						// cropping.
						request.resize((int) (84 * density), (int) (84 * density)).centerInside().into(imageView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return convertView;
			}

			@Override
			public Object getItem(int position) {
				return omamoriList.get(position);
			}

			@Override
			public int getCount() {
				return omamoriList.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only versions before Q write straight into the external storage directory and
				// need this permission; Q and later go through MediaStore instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					if (ActivityCompat.checkSelfPermission(getActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						// True after an earlier denial, so the dialog sends the user to this app's
						// settings page; otherwise the system permission prompt is shown.
						if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							new android.app.AlertDialog.Builder(getActivity())
									.setTitle("お知らせ")
									.setMessage("ストレージへのアクセスを許可してください")
									.setNegativeButton("キャンセル", null)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent();
										            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
										            startActivity(intent);
												}
											})
									.show();
						} else {
							requestPermissions(
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									REQUEST_CODE);
						}

						// The tap ends here without saving; the user must tap the row again once
						// permission is granted.
						return;
					}					
				}
				
				// Captured as final so the dialog callback copies the row that was tapped, even
				// after the dialog is shown.
				final Map<String, Object> m = omamoriList.get(position);
				
				new android.app.AlertDialog.Builder(getActivity())
						.setTitle("画像をコピー")
						.setMessage("アルバムに画像をコピーすると、待ち受け画面などで画像が利用できるようになります")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("画像をコピー",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// When storage is not mounted, saveImage shows a toast and
										// returns false, so the failure dialog appears as well.
										if (saveImage(m.get("imageName").toString())) {
											new AlertDialog.Builder(getActivity())
													.setTitle("フォトアルバムへ保存しました")
													.setPositiveButton("OK", null).show();
										} else {
											new AlertDialog.Builder(getActivity())
													.setTitle("お知らせ")
													.setMessage("画像を保存できませんでした")
													.setPositiveButton("OK", null).show();
										}
									}
								})
						.show();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		try {
			if (!isAdded()) {
				return;
			}
			// The isAdded check above guards against getActivity() being null when the
			// fragment is detached. Analytics failures are swallowed so the screen still opens.
			MyojiFamilyTree2Application application = (MyojiFamilyTree2Application) getActivity().getApplication();
			Tracker mTracker = application.getTracker();
			// The screen name is set on the tracker before sending, so the view hit carries it.
			mTracker.setScreenName("OmamoriHistory");
			mTracker.send(new HitBuilders.AppViewBuilder().build());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// The catch covers an activity without a framework action bar, where getActionBar
			// returns null.
			getActivity().getActionBar().setTitle("御守履歴");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.menu_close);
		// Hides the host menu's close item while this screen is showing; this relies on the host
		// menu containing that item.
		item.setVisible(false);
	}

	public interface OnFragmentInteractionListener {

		public void onFragmentInteraction(Uri uri);
	}
	
	/**
	 * Copies an image from app-private storage into the shared photo album. Returns false when
	 * the write fails (the Q+ path then removes its pending entry) or when external storage is not
	 * mounted.
	 */
	private boolean saveImage(String filePath) {
		
		// The same storage check runs again below when this one does not return SAVE_TO_SD.
		if (sdcardWriteReady() == SAVE_TO_SD) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/myojiOmamori/");
				if(!dir.exists()) {
					// mkdir creates only this last folder level under the storage root.
					dir.mkdir();
				}

				String path = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
				File savefile = new File(path);
				// Regenerates the millisecond timestamp name until no file has it, e.g. when
				// 1500000000000.jpg exists, a later timestamp is tried.
				while (true) {
					if (savefile.exists() == false) {
						break;
					}
					path = dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
					savefile = new File(path);
				}

				// アウトプットストリーム
				try (FileOutputStream fos = new FileOutputStream(savefile);
					 InputStream is = getActivity().openFileInput(filePath)) {
					// If decoding fails the bitmap is null, the next line throws, and the method
					// returns false.
					Bitmap bmp = BitmapFactory.decodeStream(is, null, null);

					// This path uses JPEG quality 70; the Q and later path uses 80.
					bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
					fos.flush();
					fos.close();

					String[] paths = { path };
					String[] mimeTypes = { "image/jpeg" };

					//　メディアスキャンを実行
					MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
							paths,
							mimeTypes,
							mScanCompletedListener);

					// Returns before the scan has finished, since the scan is not awaited.
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			} else {
				String path = System.currentTimeMillis() + ".jpg";

				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, path);
				contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
				// IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after
				// the write.
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

				ContentResolver resolver = getActivity().getApplicationContext().getContentResolver();
				// insert may return null, for example when the volume is unavailable.
				// openOutputStream then throws and the catch below returns false.
				Uri uriTarget = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);

				// try-with-resources closes the output stream before the pending flag is cleared,
				// so the file is complete when it becomes visible.
				try (OutputStream output = getActivity().getContentResolver().openOutputStream(uriTarget);
					 InputStream is = getActivity().openFileInput(filePath)) {
					Bitmap bmp = BitmapFactory.decodeStream(is, null, null);

					bmp.compress(Bitmap.CompressFormat.JPEG,80, output);
				} catch (Exception e) {
					// 書き込めなかった項目は削除して失敗を返す
					e.printStackTrace();
					if (uriTarget != null) resolver.delete(uriTarget, null, null);
					return false;
				}

				// Clearing removes the name and MIME type so the update changes only IS_PENDING.
				contentValues.clear();
				contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uriTarget, contentValues, null, null);

			}
		} else if (sdcardWriteReady() == SAVE_TO_LOCAL) {
			// 外部ストレージが利用できない場合
			Toast.makeText(getActivity(), "外部ストレージが利用できないため、保存できませんでした。", Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Reached after the Q and later path succeeds.
		return true;
	}

	/**
	 * Identifies the storage permission request made from the row-click listener.
	 */
	static final int REQUEST_CODE = 1;

	MediaScannerConnection.OnScanCompletedListener mScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
		public void onScanCompleted(String path, Uri uri) {
			Log.v( "OnScanCompletedListener" , "Scan completed: path = " + path);
		}
	};
	// 外部ストレージがマウントされていれば SAVE_TO_SD、それ以外は SAVE_TO_LOCAL
    private int sdcardWriteReady(){
		String state = Environment.getExternalStorageState();
		// Only a fully mounted, writable state counts; read-only or removed storage gives
		// SAVE_TO_LOCAL.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return SAVE_TO_SD;
		}
		return SAVE_TO_LOCAL;
    }
}
