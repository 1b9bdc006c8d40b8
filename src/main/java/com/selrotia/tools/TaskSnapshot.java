/*
 * Turns the text of an activity-manager task dump into one map per task on a chosen display by
 * splitting the dump into RootTask blocks and matching taskId lines in each block. select then
 * narrows the parsed list to the single task matching a package or task id, and requires that task
 * to be alone in its root task. Small helpers pull a component or window identity out of a focus
 * line and find the only package among visible windows.
 */
package com.selrotia.tools;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses activity-manager task dumps into task records.
 */
public final class TaskSnapshot {
  private static final Pattern ROOT = Pattern.compile("RootTask id=(\\d+)");
  private static final Pattern DISPLAY = Pattern.compile("displayId=(\\d+)");
  /**
   * Matches "taskId=<n>: package/activity"; group 2 is the full component.
   */
  private static final Pattern TASK = Pattern.compile("taskId=(\\d+):\\s*([A-Za-z0-9._]+/[A-Za-z0-9._$]+)");
  private static final Pattern TOP = Pattern.compile("topActivity=ComponentInfo\\{([^}]+)\\}");
  /**
   * First package/class token anywhere in the text.
   */
  private static final Pattern COMPONENT = Pattern.compile("([A-Za-z0-9._]+/[A-Za-z0-9._$]+)");

  private TaskSnapshot() {}

  /**
   * Returns the first component-like token, or "" for null or a line with none.
   */
  public static String focusedComponent(String focus) {
    Matcher component = COMPONENT.matcher(focus == null ? "" : focus);
    return component.find() ? component.group(1) : "";
  }

  /**
   * Prefers the full Window{...} text that follows "mCurrentFocus=" (14 characters long), so
   * "mCurrentFocus=Window{abc}" gives "Window{abc}". Otherwise it falls back to the component
   * found in the whole input.
   */
  public static String focusIdentity(String focus) {
    if (focus == null) return "";
    var current = focus.trim();
    int marker = current.indexOf("mCurrentFocus=");
    if (marker >= 0) current = current.substring(marker + 14).trim();
    return current.startsWith("Window{") && current.endsWith("}")
        ? current
        : focusedComponent(focus);
  }

  /**
   * Gives a package only when every visible window belongs to the same one; no visible windows, or
   * several packages, give "".
   */
  public static String singleVisiblePackage(List<Map<String, Object>> windows) {
    var packages = new LinkedHashSet<String>();
    for (var window : windows) {
      if (Boolean.TRUE.equals(window.get("visible"))) {
        packages.add(String.valueOf(window.get("package")));
      }
    }
    return packages.size() == 1 ? packages.iterator().next() : "";
  }

  public static List<Map<String, Object>> parse(String dump, int displayId) {
    List<Map<String, Object>> tasks = new ArrayList<>();
    if (dump == null) return tasks;
    // The lookahead splits before each line that starts with optional whitespace and "RootTask
    // id=", so each piece holds one root task. Any leading text has no id and is skipped.
    for (String root : dump.split("(?m)^(?=\\s*RootTask id=)")) {
      Matcher rootId = ROOT.matcher(root);
      Matcher display = DISPLAY.matcher(root);
      Matcher top = TOP.matcher(root);
      // Only the first displayId in a block decides whether the block belongs to the requested
      // display.
      if (!rootId.find() || !display.find() || Integer.parseInt(display.group(1)) != displayId) continue;
      int stackId = Integer.parseInt(rootId.group(1));
      String topActivity = top.find() ? top.group(1) : "";
      Matcher task = TASK.matcher(root);
      int first = tasks.size();
      while (task.find()) {
        String component = task.group(2);
        int slash = component.indexOf('/');
        // Both visibility flags are true when "visible=true" appears anywhere in the block.
        tasks.add(Json.mapOf("activityTaskId", Integer.parseInt(task.group(1)),
            "rootTaskId", stackId, "displayId", displayId, "component", component,
            "package", component.substring(0, slash), "activity", component.substring(slash + 1),
            "visible", root.contains("visible=true"),
            "rootVisible", root.contains("visible=true"), "rootTopActivity", topActivity));
      }
      // rootTaskCount is the number of tasks parsed from the same block: a block with two taskId
      // lines gives both of them 2.
      for (int index = first; index < tasks.size(); index++) {
        tasks.get(index).put("rootTaskCount", tasks.size() - first);
      }
    }
    return tasks;
  }

  /**
   * A null identity or activityTaskId disables that filter. Exactly one task must match, and it
   * must be its root task's only task.
   */
  public static Map<String, Object> select(
      List<Map<String, Object>> tasks, String identity, Integer activityTaskId) {
    List<Map<String, Object>> matches = new ArrayList<>();
    for (var task : tasks) {
      if ((identity != null && !identity.equals(task.get("package")))
          || (activityTaskId != null
              && activityTaskId != ((Number) task.get("activityTaskId")).intValue())) continue;
      matches.add(task);
    }
    if (matches.size() != 1) {
      throw new IllegalArgumentException(matches.isEmpty()
          ? "No matching task on the virtual display"
          : "Several tasks match. Choose activityTaskId from android.task_inspect");
    }
    var selected = matches.get(0);
    if (((Number) selected.get("rootTaskCount")).intValue() != 1) {
      throw new IllegalArgumentException(
          "This task shares a stack with other tasks. Handoff would move them too; open a separate task first.");
    }
    return selected;
  }
}
