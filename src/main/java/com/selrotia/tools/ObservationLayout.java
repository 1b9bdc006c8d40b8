/*
 * Turns an observation's app nodes, linked by their "index" and "parent" keys, into a list of
 * actionable controls and into nested text lines for reading. The constructor indexes the nodes
 * and measures the focused window. It then pairs each actionable node with an owner, a state node,
 * a label and a role, and drops duplicates. details collects one control's text and marks the
 * nodes it used as covered. content then emits the remaining text from every root, skipping
 * covered subtrees, so it should run after the details calls.
 */
package com.selrotia.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ObservationLayout {
  private final List<Map<String, Object>> nodes;
  /**
   * Nodes by their "index" value; a later node with the same index replaces an earlier one.
   */
  private final Map<Object, Map<String, Object>> index = new HashMap<>();
  /**
   * Child lists keyed by the parent's index, kept in node order.
   */
  private final Map<Object, List<Map<String, Object>>> children = new HashMap<>();
  private final Map<Object, Control> controls = new LinkedHashMap<>();
  /**
   * Indexes already described by details, which content skips.
   */
  private final Set<Object> covered = new HashSet<>();
  private final long windowHeight;
  private boolean textTruncated;

  ObservationLayout(Map<String, Object> observation) {
    nodes = Observations.appNodes(observation);
    for (var node : nodes) {
      index.put(node.get("index"), node);
      children.computeIfAbsent(node.get("parent"), key -> new ArrayList<>()).add(node);
    }
    // Height (bottom minus top) of the tallest focused window with bounds, or 0 when there is
    // none; groupable needs it above 0.
    windowHeight = Observations.windows(observation).stream()
        .filter(window -> Boolean.TRUE.equals(window.get("focused")))
        .map(window -> ObservationCondition.bounds(window.get("bounds")))
        .filter(Objects::nonNull)
        .mapToLong(value -> value[3] - value[1])
        .max()
        .orElse(0L);

    for (var node : nodes) {
      if (!Observations.actionable(node)) continue;
      var owner = node;
      // An unlabeled switch, checkbox, radio or checked node climbs up to 12 ancestors and stops
      // at a scroll container. It hands ownership to the first actionable ancestor only when that
      // ancestor's single state node is this node, so a labeled row reports its toggle.
      if (stateful(node) && Observations.label(node).isBlank()) {
        var parent = index.get(node.get("parent"));
        for (int depth = 0; parent != null && depth < 12; depth++) {
          if (Boolean.TRUE.equals(parent.get("scrollable"))) break;
          if (Observations.actionable(parent)) {
            owner = singleState(parent) == node ? parent : owner;
            break;
          }
          parent = index.get(parent.get("parent"));
        }
      }
      // A stateful node is its own state; otherwise a lone stateful descendant is used, unless
      // that descendant is itself actionable and so gets its own control.
      var state = stateful(node) ? node : singleState(node);
      if (state != null && state != node && Observations.actionable(state)) state = null;
      var label = label(owner);
      // A non-blank accessibilityLabel on the node wins over the owner's label.
      if (!Observations.str(node.get("accessibilityLabel")).isBlank()) {
        label = Observations.str(node.get("accessibilityLabel"));
      }
      controls.put(node.get("index"), new Control(node, owner, state, label, state != null ? Observations.role(state) : Observations.role(node)));
    }

    // Drop controls whose node is another control's owner, and unlabeled controls repeated by a descendant
    var duplicates = new HashSet<>();
    // An ancestor that took over a toggle is removed, since the toggle's control now speaks for
    // it.
    for (var control : controls.values()) if (control.owner != control.node) duplicates.add(control.owner.get("index"));
    for (var control : controls.values()) {
      // Example: an unlabeled button whose label comes from a nested "OK" button of the same role
      // is dropped in favour of the inner one.
      if (!Observations.label(control.node).isBlank() || Boolean.TRUE.equals(control.node.get("scrollable"))) continue;
      for (var other : controls.values()) {
        if (control != other && ancestor(control.node, other.node)
            && control.label.equals(other.label) && control.role.equals(other.role)) duplicates.add(control.node.get("index"));
      }
    }
    duplicates.forEach(controls::remove);
  }

  Collection<Control> controls() { return controls.values(); }
  boolean textTruncated() { return textTruncated; }
  Control control(Map<String, Object> node) { return controls.get(node.get("index")); }

  /**
   * Falls back to "Scroll area" for scroll containers, then to the first non-blank label among
   * descendants in depth-first order, else the empty string.
   */
  String label(Map<String, Object> node) {
    var own = Observations.label(node);
    if (!own.isBlank()) return own;
    if (Boolean.TRUE.equals(node.get("scrollable"))) return "Scroll area";
    for (var child : descendants(node)) if (!Observations.label(child).isBlank()) return Observations.label(child);
    return "";
  }

  private boolean stateful(Map<String, Object> node) {
    return node.containsKey("checked") || Set.of("switch", "checkbox", "radio").contains(Observations.role(node));
  }

  /**
   * Returns the only stateful descendant. It returns null if there are none or several, or if
   * another actionable descendant lies off the path between node and that state. Scroll containers
   * never have one.
   */
  private Map<String, Object> singleState(Map<String, Object> node) {
    if (Boolean.TRUE.equals(node.get("scrollable"))) return null;
    Map<String, Object> state = null;
    for (var child : descendants(node)) {
      if (stateful(child)) {
        if (state != null) return null;
        state = child;
      }
    }
    if (state == null) return null;
    for (var child : descendants(node)) {
      if (Observations.actionable(child) && child != state && !ancestor(child, state) && !ancestor(state, child)) return null;
    }
    return state;
  }

  private List<Map<String, Object>> descendants(Map<String, Object> node) {
    var result = new ArrayList<Map<String, Object>>();
    collect(node, result, 0);
    return result;
  }

  /**
   * Pre-order walk of the children map, capped at 60 levels so deep or cyclic parent links stop.
   */
  private void collect(Map<String, Object> node, List<Map<String, Object>> result, int depth) {
    if (depth >= 60) return;
    for (var child : children.getOrDefault(node.get("index"), List.of())) {
      result.add(child);
      collect(child, result, depth + 1);
    }
  }

  /**
   * True when ancestor appears within 60 steps up child's parent chain; a node is not its own
   * ancestor.
   */
  private boolean ancestor(Map<String, Object> ancestor, Map<String, Object> child) {
    var parent = index.get(child.get("parent"));
    for (int depth = 0; parent != null && depth < 60; depth++, parent = index.get(parent.get("parent"))) if (parent == ancestor) return true;
    return false;
  }

  /**
   * Text under the owner is gathered without entering the owners of nested controls, and lines
   * equal to the label are dropped. The node, the owner unless the node scrolls, and any
   * same-window node whose nodeId matches labeledBy become covered for content.
   */
  List<Object> details(Control control) {
    var stopAt = new HashSet<>();
    for (var other : controls.values()) if (other != control && ancestor(control.owner, other.node)) stopAt.add(other.owner.get("index"));
    var lines = new ArrayList<>(text(control.owner, control.label, stopAt, 0));
    lines.removeIf(control.label::equals);
    covered.add(control.node.get("index"));
    if (!Boolean.TRUE.equals(control.node.get("scrollable"))) covered.add(control.owner.get("index"));
    if (control.node.get("labeledBy") != null) {
      for (var node : nodes) {
        if (Objects.equals(node.get("nodeId"), control.node.get("labeledBy"))
            && Observations.windowKey(node).equals(Observations.windowKey(control.node))) {
          covered.add(node.get("index"));
        }
      }
    }
    return lines;
  }

  List<Object> content() {
    var result = new ArrayList<>();
    // Roots are nodes whose parent index is not among the nodes.
    for (var root : nodes) if (!index.containsKey(root.get("parent"))) result.addAll(text(root, "", covered, 0));
    return result;
  }

  private List<Object> text(Map<String, Object> node, String label, Set<Object> skip, int depth) {
    // Skipped nodes are still entered when scrollable, so a covered scroll area still yields its
    // inner text.
    if (depth >= 60 || skip.contains(node.get("index")) && !Boolean.TRUE.equals(node.get("scrollable"))) return List.of();
    var own = Observations.label(node);
    var result = new ArrayList<Object>();
    // Actionable nodes, and text equal to the control label, add no line of their own.
    if (!own.isBlank() && !own.equals(label) && !Observations.actionable(node)) result.add(limit(own));
    Map<String, Object> joined = null;
    for (var child : children.getOrDefault(node.get("index"), List.of())) {
      var childLines = text(child, label, skip, depth + 1);
      // Joins a one-line child onto the previous line when the previous child was a one-line leaf
      // laid out inline with it. Text starting with punctuation or a unit sign attaches with no
      // space.
      if (childLines.size() == 1 && childLines.get(0) instanceof String childText
          && !result.isEmpty() && result.get(result.size() - 1) instanceof String previous
          && joined != null && inline(joined, child)) {
        result.set(result.size() - 1, limit(previous + (childText.matches("^[%‰°℃℉,.;:!?].*") ? "" : " ") + childText));
      } else {
        // Child lines repeating this node's own label are dropped unless nothing has been added
        // yet.
        for (var line : childLines) if (!line.equals(own) || result.isEmpty()) result.add(line);
      }
      joined = childLines.size() == 1 && childLines.get(0) instanceof String
          && children.getOrDefault(child.get("index"), List.of()).isEmpty() ? child : null;
    }
    // Several lines from a small box are wrapped as one {"items": [...]} entry.
    if (result.size() > 1 && groupable(node, result)) return List.of(Json.mapOf("items", result));
    return result;
  }

  /**
   * Example: left [0,0,100,20] and right [105,2,150,22] give height 20, overlap 18 (36 ≥ 20) and a
   * gap of 5 (≤ 10), so they join.
   */
  private boolean inline(Map<String, Object> left, Map<String, Object> right) {
    if (Observations.actionable(left) || Observations.actionable(right)
        || !children.getOrDefault(right.get("index"), List.of()).isEmpty()) return false;
    var first = ObservationCondition.bounds(left.get("bounds"));
    var second = ObservationCondition.bounds(right.get("bounds"));
    if (first == null || second == null) return false;
    int height = Math.min(first[3] - first[1], second[3] - second[1]);
    int overlap = Math.min(first[3], second[3]) - Math.max(first[1], second[1]);
    return height > 0 && overlap * 2 >= height && second[0] >= first[2] && second[0] - first[2] <= height / 2;
  }

  /**
   * Groups only non-scrolling boxes shorter than half the focused window, with at most 8 lines and
   * at most 1,200 characters of JSON.
   */
  private boolean groupable(Map<String, Object> node, List<Object> lines) {
    var bounds = ObservationCondition.bounds(node.get("bounds"));
    return !Boolean.TRUE.equals(node.get("scrollable")) && bounds != null && windowHeight > 0
        && (bounds[3] - bounds[1]) * 2L < windowHeight && lines.size() <= 8 && Json.stringify(lines).length() <= 1_200;
  }

  /**
   * Keeps the first 400 characters and records that a cut happened.
   */
  private String limit(String value) {
    if (value.length() <= 400) return value;
    textTruncated = true;
    return value.substring(0, 400);
  }

  /**
   * owner supplies the label and details text; state, when present, carries the checked state and
   * the role.
   */
  record Control(Map<String, Object> node, Map<String, Object> owner, Map<String, Object> state, String label, String role) {}
}
