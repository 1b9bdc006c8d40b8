/*
 * Validates condition maps and evaluates them against a UI tree. A condition is either a single
 * leaf with a kind (exists, absent, field, state, window, appeared or stable) or a group of one to
 * eight leaves joined by all or any. validate must run first, because matches casts fields without
 * checking them. Each evaluation observes the tree again to get a controls list, and selects
 * matches each leaf's selector against those controls. Stable leaves keep their state in a history
 * map that the caller supplies. The map is keyed by the condition's JSON and holds the last
 * signature and the time it was first seen.
 */
package com.selrotia.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ObservationCondition {
  private ObservationCondition() {}

  private static Map<String, Object> map(Object value) {
    return PrimitiveArguments.map(value);
  }

  /**
   * Accepts three shapes: a {conditions, match} group, an {all} or {any} group, or a bare leaf.
   * Group children go straight to leaf, so a child that is itself a group has no kind and is
   * rejected, which means groups never nest. An absent match counts as all.
   */
  public static void validate(Map<String, Object> condition) {
    if (condition.containsKey("conditions")) {
      if (!Set.of("conditions", "match").containsAll(condition.keySet())
          || !Set.of("all", "any").contains(condition.getOrDefault("match", "all"))) {
        throw new IllegalArgumentException("Use one to eight conditions and match all or any");
      }
      var children = condition.get("conditions");
      if (!(children instanceof List<?>) || ((List<?>) children).isEmpty() || ((List<?>) children).size() > 8) {
        throw new IllegalArgumentException("Use one to eight conditions and match all or any");
      }
      for (var child : (List<?>) children) leaf(map(child));
      return;
    }
    // The all or any key must be the only key, so {all: [...], kind: ...} fails because its size
    // is 2.
    for (var composite : List.of("all", "any")) {
      if (condition.containsKey(composite)) {
        var children = condition.size() != 1 || !(condition.get(composite) instanceof List<?>)
            ? null
            : (List<?>) condition.get(composite);
        if (children == null || children.isEmpty() || children.size() > 8) {
          throw new IllegalArgumentException("Use one to eight leaf conditions");
        }
        for (var child : children) leaf(map(child));
        return;
      }
    }
    leaf(condition);
  }

  @SuppressWarnings("unchecked")
  private static void leaf(Map<String, Object> condition) {
    var kind = Observations.str(condition.get("kind"));
    var fields = switch (kind) {
      case "exists", "absent" -> Set.of("kind", "selector");
      case "field" -> Set.of("kind", "selector", "value");
      case "state" -> Set.of("kind", "selector", "checked", "selected", "stateDescription");
      case "window" -> Set.of("kind", "package", "title", "activity");
      case "appeared" -> Set.of("kind", "selector", "observation");
      case "stable" -> Set.of("kind", "selectors", "region", "durationMs");
      default -> throw new IllegalArgumentException("Unknown condition kind");
    };
    if (!fields.containsAll(condition.keySet())) {
      throw new IllegalArgumentException("Unknown condition field");
    }
    if (Set.of("exists", "absent", "appeared", "field", "state").contains(kind)) {
      PrimitiveArguments.selector(condition.get("selector"));
    }
    if (kind.equals("state")) {
      // Keys are already limited to kind, selector and the three state keys. So a size below 3
      // means none of checked, selected or stateDescription was given.
      if (condition.size() < 3) {
        throw new IllegalArgumentException("Choose checked, selected or stateDescription");
      }
      for (var key : List.of("checked", "selected")) {
        if (condition.containsKey(key) && !(condition.get(key) instanceof Boolean)) {
          throw new IllegalArgumentException(key + " must be boolean");
        }
      }
      if (condition.containsKey("stateDescription")) {
        PrimitiveArguments.text(condition, "stateDescription", false, 2048);
      }
    }
    if (kind.equals("appeared")) PrimitiveArguments.text(condition, "observation", false, 100);
    if (kind.equals("field")) PrimitiveArguments.text(condition, "value", true, 10000);
    if (kind.equals("window")) {
      // Only kind is fixed here, so a size below 2 means none of package, title or activity was
      // given.
      if (condition.size() < 2) throw new IllegalArgumentException("Choose package, title, or activity");
      for (var key : condition.keySet()) {
        if (!key.equals("kind")) PrimitiveArguments.text(condition, key, false, 2048);
      }
    }
    if (kind.equals("stable")) {
      // matches reads the duration with the same arguments, so the value accepted here is the one
      // used at match time.
      GesturePlan.integer(condition, "durationMs", 300, 100, 5000);
      // Exactly one of selectors and region must be given: giving both, or neither, throws.
      if (condition.containsKey("selectors") == condition.containsKey("region")) {
        throw new IllegalArgumentException("Stability needs selectors or a region");
      }
      if (condition.containsKey("selectors")) {
        var selectors = condition.get("selectors");
        if (!(selectors instanceof List<?>) || ((List<?>) selectors).isEmpty() || ((List<?>) selectors).size() > 8) {
          throw new IllegalArgumentException("Use one to eight selectors");
        }
        for (var selector : (List<?>) selectors) PrimitiveArguments.selector(selector);
      } else {
        var region = map(condition.get("region"));
        if (!region.keySet().equals(Set.of("left", "top", "right", "bottom"))) {
          throw new IllegalArgumentException("Region needs left, top, right, bottom");
        }
        // After each coordinate passes its range check, the region must be non-empty. For example,
        // left 10 with right 10 is rejected.
        for (var key : region.keySet()) GesturePlan.integer(region, key, -1, 0, 100_000);
        if (((Number) region.get("right")).intValue() <= ((Number) region.get("left")).intValue()
            || ((Number) region.get("bottom")).intValue() <= ((Number) region.get("top")).intValue()) {
          throw new IllegalArgumentException("Region must have positive size");
        }
      }
    }
  }

  public static void references(
      Map<String, Object> condition, Observations observations, int display
  ) {
    // Composite children are walked recursively, and each referenced observation is looked up with
    // the same display before matching.
    for (var key : List.of("conditions", "all", "any")) {
      if (condition.get(key) instanceof List<?>) {
        for (var child : (List<?>) condition.get(key)) {
          references(map(child), observations, display);
        }
        // The walk stops after the first key that holds a list, so only that one group's children
        // are visited.
        return;
      }
    }
    if (condition.get("observation") instanceof String) {
      // The returned entry is discarded; only the lookup matters here.
      observations.get((String) condition.get("observation"), display);
    }
  }

  @SuppressWarnings("unchecked")
  public static boolean selects(Map<String, Object> selector, Map<String, Object> control) {
    // Every selector entry must equal the control's value for that key. An empty selector
    // therefore matches every control. A key the control lacks matches only when the selector's
    // value is null.
    return selector.entrySet().stream().allMatch(entry -> Objects.equals(entry.getValue(), control.get(entry.getKey())));
  }

  @SuppressWarnings("unchecked")
  public static List<Map<String, Object>> controls(Map<String, Object> tree) {
    // A fresh Observations whose clock always returns 0 is used only to turn the tree into its
    // controls list.
    return (List<Map<String, Object>>) new Observations(() -> 0L)
        .observe(tree, 300, null)
        .get("controls");
  }

  @SuppressWarnings("unchecked")
  public static boolean matches(
      Map<String, Object> condition, Map<String, Object> tree, Observations observations, int display
  ) {
    // The history starts empty on every call. A stable leaf evaluated through this overload
    // therefore either records its first signature and returns false, or fails earlier, so it is
    // never true here.
    return matches(condition, tree, observations, display, new HashMap<>(), System.nanoTime() / 1_000_000L);
  }

  @SuppressWarnings("unchecked")
  public static boolean matches(
      Map<String, Object> condition,
      Map<String, Object> tree,
      Observations observations,
      int display,
      Map<String, Object> history,
      long now
  ) {
    if (condition.get("conditions") instanceof List<?>) {
      // Rewrites the group as its all or any form. For example, {conditions: [a, b], match: any}
      // becomes {any: [a, b]}.
      return matches(Map.of(
        Observations.str(condition.getOrDefault("match", "all")), condition.get("conditions")
      ), tree, observations, display, history, now);
    }
    if (condition.get("all") instanceof List<?>) {
      var result = true;
      // Uses the non-short-circuit &= so every child is evaluated, and every stable child's
      // history is updated even after an earlier child has failed.
      for (var child : (List<?>) condition.get("all")) result &= matches(map(child), tree, observations, display, history, now);
      return result;
    }
    if (condition.get("any") instanceof List<?>) {
      var result = false;
      for (var child : (List<?>) condition.get("any")) result |= matches(map(child), tree, observations, display, history, now);
      return result;
    }
    var kind = (String) condition.get("kind");
    // The tree is observed again for each leaf to get controls in the same form that selectors
    // were written against.
    var observed = new Observations(() -> 0L).observe(tree, 300, null);
    var controls = ((List<?>) observed.get("controls")).stream().map(PrimitiveArguments::map).collect(Collectors.toList());
    if (kind.equals("window")) {
      // Every given key must hold: package against any app node, activity against focusedActivity,
      // and title against a selected window.
      if (condition.containsKey("package") && Observations.appNodes(tree).stream()
          .noneMatch(node -> condition.get("package").equals(node.get("package")))) return false;
      if (condition.containsKey("activity") && !condition.get("activity").equals(tree.get("focusedActivity"))) return false;
      return !condition.containsKey("title") || Observations.windows(tree).stream().anyMatch(window ->
          Observations.selectedWindow(tree, window) && condition.get("title").equals(window.get("title")));
    }
    if (kind.equals("stable")) {
      // A truncated tree drops this condition's history, so the stability timer restarts on the
      // next full tree.
      if (Boolean.TRUE.equals(tree.get("truncated"))) {
        history.remove(Json.stringify(condition));
        return false;
      }
      var selected = new ArrayList<Map<String, Object>>();
      if (condition.get("selectors") instanceof List<?>) {
        for (var selector : (List<?>) condition.get("selectors")) {
          var matched = controls.stream().filter(control -> selects(map(selector), control)).collect(Collectors.toList());
          // Each selector must match exactly one control. Zero or several matches reset the
          // history.
          if (matched.size() != 1) {
            history.remove(Json.stringify(condition));
            return false;
          }
          // The control's id is removed from its signature, so an id that changes between
          // observations does not break stability.
          var signature = new LinkedHashMap<String, Object>(matched.get(0));
          signature.remove("id");
          // A separate snapshot records this tree so its entry can map control ids to targets.
          // Where a target exists, it adds an identity signature.
          var snapshot = new Observations(() -> 0L);
          var result = snapshot.observe(tree, 300, null);
          var entry = snapshot.get((String) result.get("observation"), display);
          var listed = result.get("controls");
          List<?> entryControls = listed instanceof List<?> ? (List<?>) listed : List.of();
          for (var control : entryControls) {
            var value = map(control);
            if (selects(map(selector), value)) {
              var target = entry.targets().get(value.get("id"));
              if (target != null) signature.put("identity", Observations.targetSignature(tree, target));
            }
          }
          selected.add(signature);
        }
      } else {
        var region = map(condition.get("region"));
        // Only nodes whose bounds strictly overlap the region are kept. For a region with left 50,
        // a node at [0,0][50,50] fails because 50 > 50 is false. Nodes with unparsable bounds are
        // skipped.
        for (var node : Observations.appNodes(tree)) {
          var bounds = bounds(node.get("bounds"));
          if (bounds != null && bounds[0] < ((Number) region.get("right")).intValue()
              && bounds[2] > ((Number) region.get("left")).intValue()
              && bounds[1] < ((Number) region.get("bottom")).intValue()
              && bounds[3] > ((Number) region.get("top")).intValue()) selected.add(node);
        }
      }
      var key = Json.stringify(condition);
      var signature = Json.stringify(Json.mapOf("selected", selected, "window", Observations.windowSignature(tree)));
      var previous = history.get(key) instanceof Map<?, ?> ? map(history.get(key)) : Map.<String, Object>of();
      // A changed signature stores now as the new start time and returns false. An unchanged one
      // passes once enough time has passed: first seen at 1000 with durationMs 300, a call at 1200
      // is false and one at 1300 is true.
      if (!signature.equals(previous.get("signature"))) {
        history.put(key, Json.mapOf("signature", signature, "since", now));
        return false;
      }
      return now - ((Number) previous.get("since")).longValue()
          >= GesturePlan.integer(condition, "durationMs", 300, 100, 5000);
    }
    var selector = map(condition.get("selector"));
    var matched = controls.stream().filter(control -> selects(selector, control)).collect(Collectors.toList());
    if (kind.equals("state")) {
      // Needs exactly one match. Every key other than kind and selector must equal the control's
      // value, so checked true needs a control whose checked is true.
      return matched.size() == 1 && condition.entrySet().stream()
          .filter(entry -> !Set.of("kind", "selector").contains(entry.getKey()))
          .allMatch(entry -> Objects.equals(entry.getValue(), matched.get(0).get(entry.getKey())));
    }
    if (kind.equals("absent")) {
      // Beyond having no matching control, a truncated observation never counts as absent. A
      // label-only selector also needs the text to be absent from visible text.
      return matched.isEmpty() && !Boolean.TRUE.equals(observed.get("truncated")) && (!selector.keySet().equals(Set.of("label")) || !visibleText(tree, observed, selector.get("label")));
    }
    if (kind.equals("field")) {
      // The single match must be a field with an untruncated value. Phone formatting applies when
      // its inputType is phone.
      return matched.size() == 1 && "field".equals(matched.get(0).get("role"))
          && !Boolean.TRUE.equals(matched.get(0).get("valueTruncated"))
          && matched.get(0).containsKey("value")
          && FieldText.matches((String) condition.get("value"), (String) matched.get(0).get("value"), "phone".equals(matched.get(0).get("inputType")), false);
    }
    // A selector whose only key is label also counts as present when its text is visible anywhere,
    // even without a matching control.
    var present = !matched.isEmpty() || (selector.keySet().equals(Set.of("label")) && visibleText(tree, observed, selector.get("label")));
    if (kind.equals("appeared")) {
      var baseline = observations.get((String) condition.get("observation"), display).tree();
      // The leaf must be present now and absent in the stored baseline tree under the absent rule.
      // So if the baseline was truncated, the leaf never counts as appeared.
      return present && matches(Map.of("kind", "absent", "selector", selector), baseline, observations, display, history, now);
    }
    return present;
  }

  private static boolean visibleText(
      Map<String, Object> tree, Map<String, Object> observation, Object expected
  ) {
    // First checks node labels in the raw tree. Then, only if the observation is untruncated, it
    // checks the observation's content and each control's details.
    return Observations.appNodes(tree).stream().anyMatch(node -> expected.equals(Observations.label(node)))
        || (!Boolean.TRUE.equals(observation.get("truncated")) && (containsText(observation.get("content"), expected)
            || ((List<?>) observation.get("controls")).stream().map(PrimitiveArguments::map).anyMatch(control ->
                containsText(control.get("details"), expected))));
  }

  @SuppressWarnings("unchecked")
  private static boolean containsText(Object content, Object text) {
    // Strings must equal the text exactly. Lists are searched item by item, and maps are searched
    // through their items entry.
    if (content instanceof String) return content.equals(text);
    if (content instanceof List<?>) return ((List<Object>) content).stream().anyMatch(item -> containsText(item, text));
    return content instanceof Map<?, ?> && containsText(((Map<?, ?>) content).get("items"), text);
  }

  public static int[] bounds(Object value) {
    // Parses bounds written as [left,top][right,bottom]: for example, [0,10][200,90] gives {0, 10,
    // 200, 90}. Any other form returns null. A number too large for an int makes parseInt throw
    // NumberFormatException.
    var matcher = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]").matcher(Observations.str(value));
    if (!matcher.matches()) return null;
    return new int[] {
      Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
      Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4))
    };
  }
}
