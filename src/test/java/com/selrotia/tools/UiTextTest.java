/*
 * Checks the parsers that turn device dumps into maps and the rules that pick from them.
 * TaskSnapshot reads a task dump for one display and select must refuse any choice that is not a
 * single task alone in its stack; UiHierarchy cuts one display out of a uiautomator dump, parses
 * its nodes and finds one by text. UiPredicate checks wait conditions against nodes, windows and
 * the focused component, and TextEditPlan computes the text and cursor after an edit or throws
 * InputNotSentException with a code.
 */
package com.selrotia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Task dumps, uiautomator trees, wait predicates and text edits. */
public class UiTextTest {
    @Test public void taskDumpIsParsedPerDisplayAndSelectedAlone() {
        // Three root tasks: 12 with one task and 13 with two on display 5, and 20 on display 0.
        String dump = "  RootTask id=12 type=standard displayId=5 visible=true\n"
                + "      taskId=12: com.example/.MainActivity\n"
                + "    topActivity=ComponentInfo{com.example/com.example.MainActivity}\n"
                + "  RootTask id=13 displayId=5 visible=false\n"
                + "      taskId=14: com.other/.A\n"
                + "      taskId=15: com.other/.B\n"
                + "  RootTask id=20 displayId=0 visible=true\n"
                + "      taskId=20: com.home/.Launcher\n";
        // Only display 5 is kept, giving tasks 12, 14 and 15; the launcher on display 0 is
        // dropped.
        List<Map<String, Object>> tasks = TaskSnapshot.parse(dump, 5);
        assertEquals(3, tasks.size());
        Map<String, Object> main = TaskSnapshot.select(tasks, "com.example", null);
        assertEquals(".MainActivity", main.get("activity"));
        // rootTopActivity comes from the ComponentInfo braces on the topActivity line of root task
        // 12.
        assertEquals("com.example/com.example.MainActivity", main.get("rootTopActivity"));
        assertEquals(true, main.get("visible"));
        // com.other has tasks 14 and 15, so without a task id select refuses to choose.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TaskSnapshot.select(tasks, "com.other", null))
                .getMessage().startsWith("Several tasks match"));
        // Even naming 14 fails, because 14 sits in root task 13 beside 15.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TaskSnapshot.select(tasks, "com.other", 14))
                .getMessage().startsWith("This task shares a stack"));
        // com.home's task is on display 0 and so absent from the list, and select throws.
        assertThrows(IllegalArgumentException.class, () -> TaskSnapshot.select(tasks, "com.home", null));
        // The Window{...} text after mCurrentFocus= is returned whole, and focusedComponent then
        // picks the package/activity token out of it.
        assertEquals("Window{1 u0 com.example/.Main}", TaskSnapshot.focusIdentity("  mCurrentFocus=Window{1 u0 com.example/.Main}"));
        assertEquals("com.example/.Main", TaskSnapshot.focusedComponent("Window{1 u0 com.example/.Main}"));
    }

    @Test public void uiautomatorTreeIsParsedAndSearched() {
        // Display 0 holds a root frame with four children; display 3 holds one more node.
        String xml = "<hierarchy><display id=\"0\"><node index=\"0\" text=\"\" class=\"android.widget.FrameLayout\" bounds=\"[0,0][1080,2400]\">"
                + "<node text=\"Sign in\" class=\"android.widget.TextView\" clickable=\"false\" bounds=\"[0,400][200,500]\"/>"
                + "<node text=\"Sign in\" class=\"android.widget.Button\" package=\"p\" clickable=\"true\" bounds=\"[0,100][201,300]\"/>"
                + "<node text=\"Terms &amp; more\" clickable=\"true\" enabled=\"false\" bounds=\"[0,600][100,700]\"/>"
                + "<node content-desc=\"Later\" clickable=\"true\" bounds=\"[0,3000][100,3100]\"/>"
                + "</node></display><display id=\"3\"><node text=\"Other\"/></display></hierarchy>";
        // There is no display 7 section, so null comes back instead of an empty string.
        assertNull(UiHierarchy.displaySection(xml, 7));
        List<Map<String, Object>> nodes = UiHierarchy.parse(UiHierarchy.displaySection(xml, 0));
        // Four nodes, not five: the root frame, with empty text and no description, is not among
        // them.
        assertEquals(4, nodes.size());
        // The lower-case query still matches "Sign in", and of the two matches the clickable
        // button is returned.
        Map<String, Object> button = UiHierarchy.find(nodes, "sign in");
        assertEquals("Button", button.get("class"));
        // The centre of [0,100][201,300] is (0 + 201) / 2 = 100 after integer division.
        assertEquals(100, button.get("centerX"));
        // The &amp; entity is decoded in the parsed text.
        assertEquals("Terms & more", nodes.get(2).get("text"));
        // The only node whose text holds "terms" is disabled and its text is longer, and find
        // throws target_not_found for it.
        assertEquals("target_not_found", assertThrows(InputNotSentException.class, () -> UiHierarchy.find(nodes, "terms")).code);
        // Found by its description; its bounds start at y 3000, below a 2400-pixel-high screen, so
        // it is flagged offscreen.
        assertEquals(true, UiHierarchy.find(nodes, "later", 1080, 2400).get("offscreen"));
    }

    @Test public void waitPredicatesMatchFocusedPackageActivityAndText() {
        // One node in window 1, and window 1 is the focused one.
        List<Map<String, Object>> nodes = List.of(Json.mapOf("window", 1, "package", "com.example", "text", "Welcome back"));
        List<Map<String, Object>> windows = List.of(Json.mapOf("id", 1, "focused", true));
        // An empty predicate is rejected, and so is an activity given without a package.
        assertThrows(IllegalArgumentException.class, () -> UiPredicate.validate(Json.mapOf()));
        assertThrows(IllegalArgumentException.class, () -> UiPredicate.validate(Json.mapOf("activity", ".Main")));
        // The activity is checked against the focused component, so ".Main" matches
        // "com.example/.Main" and not "com.example/.Other".
        assertTrue(UiPredicate.matches(Json.mapOf("package", "com.example", "activity", ".Main"), nodes, windows, "com.example/.Main"));
        assertFalse(UiPredicate.matches(Json.mapOf("package", "com.example", "activity", ".Main"), nodes, windows, "com.example/.Other"));
        // An empty focused component does not matter when no activity is asked for.
        assertTrue(UiPredicate.matches(Json.mapOf("package", "com.example"), nodes, windows, ""));
        assertFalse(UiPredicate.matches(Json.mapOf("package", "com.other"), nodes, windows, ""));
        // Text is compared whole unless contains is true, so "Welcome" matches "Welcome back" only
        // in the second call.
        assertFalse(UiPredicate.matches(Json.mapOf("text", "Welcome"), nodes, windows, ""));
        assertTrue(UiPredicate.matches(Json.mapOf("text", "Welcome", "contains", true), nodes, windows, ""));
    }

    @Test public void textEditsRespectSelectionSurrogatesAndSecureFields() {
        // The ends 3 and 1 are put in order, so "bc" between 1 and 3 becomes "X" and the cursor
        // lands after it at 2.
        TextEditPlan plan = TextEditPlan.create("abcd", 3, 1, "X", false, false);
        assertEquals("aXd", plan.value);
        assertEquals(2, plan.cursor);
        // Offsets of -1 on empty text still take the new text as the whole value.
        assertEquals("hi", TextEditPlan.create("", -1, -1, "hi", false, false).value);
        // With both flags set the old value is replaced whole, whatever the offsets.
        assertEquals("new", TextEditPlan.create("old", 0, 0, "new", true, true).value);
        // Offset 2 falls between the two halves of the surrogate pair at indexes 1 and 2, so the
        // selection is rejected.
        assertEquals("invalid_selection", assertThrows(InputNotSentException.class,
                () -> TextEditPlan.create("a\uD83D\uDE00b", 2, 2, "x", false, false)).code);
        // With only the last flag set and masked dots as text, the edit can't be planned and
        // text_unavailable is thrown.
        assertEquals("text_unavailable", assertThrows(InputNotSentException.class,
                () -> TextEditPlan.create("••", 0, 0, "x", false, true)).code);
        // End 9 lies past the 3 characters of "abc", which gives selection_unavailable.
        assertEquals("selection_unavailable", assertThrows(InputNotSentException.class,
                () -> TextEditPlan.create("abc", 0, 9, "x", false, false)).code);
    }
}
