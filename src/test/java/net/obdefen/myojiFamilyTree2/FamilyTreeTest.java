/*
 * Checks that FamilyTreeActivity draws the user's tree, stored on the server, as PersonView cards
 * placed by generation and marriage, and that tapping a card opens that person. Also checks that a
 * user with no entry of their own is sent to the edit screen. The cards helper walks the frame's
 * view tree and byName keys the cards by given name, so the layout is asserted through card
 * positions.
 */
package net.obdefen.myojiFamilyTree2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyTreeTest extends AppTest {

    /**
     * Depth-first walk that adds each PersonView it meets without searching inside a card. It
     * fills and returns the same list it was given.
     */
    private static List<PersonView> cards(View view, List<PersonView> found) {
        if (view instanceof PersonView) {
            found.add((PersonView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cards(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Keys the cards by given name, so names must be unique within a test; with a duplicate, the
     * last card wins.
     */
    private static Map<String, View> byName(List<PersonView> cards) {
        Map<String, View> map = new HashMap<>();
        for (PersonView card : cards) {
            map.put(card.getPersonMap().get("namae").toString(), card);
        }
        return map;
    }

    @Test
    public void showsTheStoredTreeAndOpensAPersonOnATap() throws Exception {
        signUp("ichiro@example.com", "佐藤");
        int me = userId("ichiro@example.com");
        String father = storePerson(me, "namae", "一郎");
        String mother = storePerson(me, "namae", "花子", "sex", "1");
        storeSpouses(me, father, mother);
        String own = storePerson(me, "namae", "太郎", "fatherId", father, "motherId", mother);
        String wife = storePerson(me, "myojiKanji", "佐藤", "namae", "美咲", "sex", "1");
        storeSpouses(me, own, wife);
        // Five people in three generations: a couple, their son and his wife, and the grandchild.
        storePerson(me, "namae", "健", "fatherId", own, "motherId", wife);

        FamilyTreeActivity activity = Robolectric.buildActivity(FamilyTreeActivity.class).setup().get();
        // The cards appear after background loading, so the test waits until all five are laid
        // out.
        waitFor(() -> cards(activity.findViewById(R.id.familyTreeFrame), new ArrayList<>()).size() == 5);
        assertEquals(me, activity.loginUserId);
        Map<String, View> cards = byName(cards(activity.findViewById(R.id.familyTreeFrame), new ArrayList<>()));
        assertTrue("parents above the child", cards.get("一郎").getTop() < cards.get("太郎").getTop());
        assertEquals("spouses on one row", cards.get("一郎").getTop(), cards.get("花子").getTop());
        assertEquals(cards.get("太郎").getTop(), cards.get("美咲").getTop());
        // Spouses sit apart by one card width plus GAP_X, which is turned from dp into pixels by
        // the screen density. The delta of 1 allows for rounding to whole pixels.
        assertEquals("spouses side by side", cards.get("太郎").getWidth() + activity.getResources().getDisplayMetrics().density * FamilyTreeActivity.GAP_X,
                Math.abs(cards.get("美咲").getLeft() - cards.get("太郎").getLeft()), 1);
        assertTrue("children below", cards.get("健").getTop() > cards.get("太郎").getTop());

        cards.get("太郎").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyTreePersonInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(own, ((Map) intent.getSerializableExtra("personMap")).get("personId"));
        assertEquals(me, intent.getIntExtra("loginUserId", 0));
        // The spouse list sent holds both stored couples.
        assertEquals(2, ((List) intent.getSerializableExtra("familyTreeSpouse")).size());
    }

    @Test
    public void anEmptyOwnTreeAsksToRegisterOneself() throws Exception {
        signUp("jiro@example.com", "佐藤");
        FamilyTreeActivity activity = Robolectric.buildActivity(FamilyTreeActivity.class).setup().get();
        // With no person stored, the activity starts the edit screen for a new own entry and
        // finishes itself.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyTreeEditPersonActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("own"));
        assertTrue(intent.getBooleanExtra("newData", false));
        assertTrue(activity.isFinishing());
    }
}
