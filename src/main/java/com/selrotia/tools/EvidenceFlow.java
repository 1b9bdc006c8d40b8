/*
 * Runs UI tool calls against a display through a Backend, wrapping each call in accessibility
 * observations, verification and optional screenshots, and always answering with a result map
 * instead of throwing. run validates and copies the arguments, then execute checks the session,
 * reads a "before" snapshot, sends input through targetAction, scrollUntil or a direct backend
 * action, and then polls snapshots until a condition matches or the screen settles. Shared state
 * is the shots map of recent screenshot metadata, which remember fills and convertCoordinates
 * reads, plus one Observations instance that holds observation and target ids. Every failure
 * becomes a map with ok false, an outcome, inputDelivered, a code and an error message.
 */
package com.selrotia.tools;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

public final class EvidenceFlow {
/**
 * Insertion-ordered and synchronized map from screenshotId to capture metadata without image data.
 * The insertion order lets remember evict the oldest entry first, and at most 32 entries are kept.
 */
private final Map<String, Map<String, Object>> shots = Collections.synchronizedMap(new LinkedHashMap<>());
private final Backend backend;
/**
 * Millisecond reading used for polling limits, timing output and screenshot age. Observations is
 * built with the same clock so ages compare on one scale.
 */
private final LongSupplier clock;
private final Observations observations;

public EvidenceFlow(Backend backend, LongSupplier clock) {
    this.backend = backend;
    this.clock = clock;
    this.observations = new Observations(clock);
}

/**
 * The default clock is System.nanoTime in milliseconds, which measures elapsed time rather than
 * wall-clock time.
 */
public EvidenceFlow(Backend backend) { this(backend, () -> System.nanoTime() / 1_000_000L); }

public static boolean handles(String tool) { return PrimitiveArguments.TOOLS.contains(tool); }

public Observations observations() { return observations; }

/**
 * Reads a snapshot with no window filter. It throws InputNotSentException when the display is
 * inactive, and otherwise rethrows the last read failure after three attempts.
 */
public Map<String, Object> capture(int display) {
    return snapshot(display, null);
}

/**
 * The optional windowId from the arguments, which is passed to the backend tree read to restrict a
 * snapshot to one window.
 */
private static String window(Map<String, Object> arguments) {
    return Json.string(arguments, "windowId");
}

public Map<String, Object> run(String name, Map<String, Object> source) {
    long started = clock.getAsLong();
    Map<String, Object> result;
    try {
        // Only InputNotSentException and IllegalArgumentException are turned into fault maps;
        // other runtime exceptions still propagate to the caller. The arguments are copied because
        // execute writes into them, for example the resolved target, the observation id and
        // converted coordinates.
        PrimitiveArguments.validate(name, source);
        var arguments = new LinkedHashMap<>(source);
        result = execute(name, arguments);
    } catch (InputNotSentException failure) {
        result = fault(failure.code, failure.getMessage(), false);
        // Failures that carry an observation, such as ambiguous_target from resolve, merge its
        // entries into the fault so the caller gets fresh controls to choose from.
        if (failure.details.get("observation") instanceof Map<?, ?> observation) {
            for (var item : observation.entrySet()) result.put(item.getKey().toString(), item.getValue());
        }
    } catch (IllegalArgumentException failure) {
        result = fault("invalid_argument", failure.getMessage(), false);
    }
    // Action tools always get a verification block, while observe and wait get one only when
    // verify was given. A nested verification map is copied; otherwise valueMatched is used.
    // Status is verified when matched is true, failed when matched is present but not true, and
    // unverified when it is absent. For example, a tap with neither key yields status unverified.
    if (source.containsKey("verify") || !Set.of("android.observe", "android.wait").contains(name)) {
        var verification = new LinkedHashMap<String, Object>();
        var inherited = result.get("verification");
        if (inherited instanceof Map<?, ?> nested) nested.forEach((key, value) -> verification.put(key.toString(), value));
        else if (result.containsKey("valueMatched")) verification.put("matched", result.get("valueMatched"));
        verification.put("status", verification.containsKey("matched")
                ? Boolean.TRUE.equals(verification.get("matched")) ? "verified" : "failed" : "unverified");
        result.put("verification", verification);
    }
    // Elapsed time covers validation, execution, polling and image capture.
    if (Boolean.TRUE.equals(source.get("timing"))) result.put("timing", Map.of("deviceTotalMs", clock.getAsLong() - started));
    return result;
}

private Map<String, Object> execute(String name, Map<String, Object> arguments) {
    // Faults raised before any input is sent report inputDelivered false, which fault maps to
    // outcome failed.
    Boolean delivered = false;
    int display = GesturePlan.integer(arguments, "display", -1, 0, Integer.MAX_VALUE);
    // Only display 0 is gated by a session. The display must be active, report displayId 0 and
    // carry a sessionId string equal to the one passed in.
    if (display == 0) {
        var state = backend.display(display);
        if (!Boolean.TRUE.equals(state.get("active")) || !Objects.equals(state.get("displayId"), 0)
                || !(arguments.get("sessionId") instanceof String)
                || !Objects.equals(arguments.get("sessionId"), state.get("sessionId"))) {
            return fault("screen_control_stopped", "Screen control stopped. Begin a new task when the user is ready.", delivered);
        }
    }
    var condition = arguments.containsKey("verify") ? PrimitiveArguments.map(arguments.get("verify")) : null;
    // The return values are discarded. Both calls run before any input, so any exception they
    // raise about a bad reference surfaces while nothing has been sent yet.
    if (condition != null) ObservationCondition.references(condition, observations, display);
    if (arguments.containsKey("since")) observations.get(Json.string(arguments, "since"), display);
    // Observe and wait skip the whole input phase and go straight to polling.
    var observeOnly = name.equals("android.observe") || name.equals("android.wait");
    var developer = "debug".equals(arguments.get("detail"));
    Map<String, Object> result = Json.mapOf("ok", true, "outcome", "succeeded", "inputDelivered", delivered);
    if (!observeOnly) {
        // Screenshot-coordinate input, and global keys on display 0, skip the before snapshot and
        // the readiness gate. So does android.open, because there may be no app on screen yet.
        var requestedPixels = arguments.containsKey("screenshotId")
                || display == 0 && name.equals("android.key") && PrimitiveArguments.GLOBAL_KEYS.contains(arguments.get("key"));
        Map<String, Object> before = null;
        try {
            if (!name.equals("android.open") && !requestedPixels) before = snapshot(display, window(arguments));
        } catch (RuntimeException failure) {
            return fault("observation_failed", "The display could not be read. Observe it again before sending input.", delivered);
        }
        // A display with no app nodes or no selected window refuses input. When before is null,
        // the expectedPackage check below is skipped.
        if (!name.equals("android.open") && !requestedPixels && (before == null || !ready(before)))
            return fault("display_not_ready", "Open an app on this display before sending input.", delivered);
        if (before != null && arguments.get("expectedPackage") instanceof String expected && !expected.equals(focusedPackage(before)))
            return fault("wrong_app", "The expected app is not focused. Observe this display again.", delivered);
        // scrollUntil runs its own loop and result handling and returns without the polling and
        // image steps below.
        if (name.equals("android.scroll_until")) return scrollUntil(arguments, before);
        // Runs outside the try, so its IllegalArgumentException or InputNotSentException reaches
        // run and is turned into a fault there.
        if (arguments.containsKey("screenshotId")) convertCoordinates(arguments, display);
        try {
            ActionDeadline.check();
            // A target or selector is routed through targetAction, with the intent taken from the
            // tool name. Otherwise the backend result is copied into a mutable map because it is
            // annotated below.
            result = arguments.containsKey("target") || arguments.containsKey("selector")
                    ? targetAction(arguments, before, display, name.equals("android.type") ? "type"
                    : name.equals("android.scroll") ? "scroll" : "tap")
                    : new LinkedHashMap<>(backend.action(name, arguments));
        } catch (InputNotSentException failure) {
            return fault(failure.code, failure.getMessage(), delivered);
        } catch (IllegalArgumentException failure) {
            return fault("invalid_argument", failure.getMessage(), delivered);
        } catch (RuntimeException failure) {
            // Any other failure may have happened after input reached the device, so
            // inputDelivered is null and outcome is unknown.
            return fault("input_outcome_unknown", "The action has no receipt. Read the current state before trying again.", null);
        }
        // A backend result without inputDelivered is treated as delivered exactly when ok is true.
        if (!result.containsKey("inputDelivered")) result.put("inputDelivered", Boolean.TRUE.equals(result.get("ok")));
        result.put("outcome", Boolean.TRUE.equals(result.get("ok")) ? "succeeded"
                : result.get("inputDelivered") == null ? "unknown" : "failed");
        // Launching only reports acceptance. readiness becomes ready or not_ready later, and only
        // when a verify condition is checked.
        if (name.equals("android.open")) {
            result.put("launchAccepted", Boolean.TRUE.equals(result.get("ok")));
            result.put("readiness", "unverified");
        }
        // A failure whose input was not confirmed as delivered returns at once. A failed action
        // that did deliver input still goes on to be observed.
        if (!Boolean.TRUE.equals(result.get("ok")) && !Boolean.TRUE.equals(result.get("inputDelivered"))) return result;
    }
    // Image mode is never by default; the other values handled are only, always and if_needed.
    var image = Observations.str(arguments.getOrDefault("image", "never"));
    if (image.equals("only")) {
        result.put("accessibility", "not_requested");
        try {
            // Capture retries until a frame arrives or timeoutMs passes (default 5000, capped at
            // 20000); scale defaults to 0.5.
            var frame = captureReadyImage(display, GesturePlan.number(arguments, "scale", 0.5),
                    GesturePlan.integer(arguments, "timeoutMs", 5_000, 0, 20_000));
            var focused = Observations.str(frame.get("focusedActivity"));
            // focusedActivity has the form package/activity, so a wanted value of pkg matches
            // "pkg/.Main" but not "pkgextra/.Main".
            if (arguments.get("expectedPackage") instanceof String wanted && !focused.startsWith(wanted + "/"))
                return fault("wrong_app", "The expected app is not focused. Observe this display again.", result.get("inputDelivered"));
            // Throwing here sends a frame with no screenshotId into the same unavailable path as a
            // failed capture.
            if (!frame.containsKey("screenshotId")) throw new IllegalStateException("No capture");
            result.put("image", frame);
            result.put("screenshot", "available");
        } catch (RuntimeException failure) {
            // putAll overwrites ok, outcome, code and error but keeps the action fields already in
            // the result.
            result.putAll(fault("screenshot_unavailable", "The screen could not be captured. Check the session and observe again.", result.get("inputDelivered")));
            result.put("screenshot", "unavailable");
        }
        return result;
    }
    // Observation happens unless observe is explicitly false, there is no condition and detail is
    // not debug.
    var shouldObserve = observeOnly || !Boolean.FALSE.equals(arguments.get("observe")) || condition != null || developer;
    // With image always or if_needed the loop still runs even when observe is false, so the image
    // decision has a snapshot to judge.
    if (!shouldObserve && image.equals("never")) return result;
    // Without a condition this starts true, and each poll then sets it to whether the snapshot was
    // ready.
    var matched = condition == null;
    Map<String, Object> last = null;
    var values = new HashMap<String, Object>();
    var started = clock.getAsLong();
    var timeout = GesturePlan.integer(arguments, "timeoutMs", 5_000, 0, 20_000);
    var checks = 0;
    var changed = 0L;
    // Fingerprint of the last ready snapshot. It is reset to null whenever a poll does not match.
    String fingerprint = null;
    // Poll until the condition holds or, without one, until the screen stops changing.
    for (;;) {
        try {
            // A failed read counts as not ready, and polling goes on.
            last = snapshot(display, window(arguments));
        } catch (RuntimeException ignored) {
            last = null;
        }
        try {
            if (last != null && ready(last))
                matched = condition == null || ObservationCondition.matches(condition, last, observations, display, values, clock.getAsLong());
            else matched = false;
            var now = clock.getAsLong();
            boolean stableChange;
            checks++;
            // Without a condition, a fingerprint change restarts the settle timer.
            if (condition == null && matched) {
                var next = Observations.fingerprint(last);
                if (!next.equals(fingerprint)) {
                    fingerprint = next;
                    changed = now;
                }
                // Observe-only calls accept the first ready snapshot. Actions need more than one
                // check, an unchanged fingerprint for 150 ms and 250 ms since polling began.
                // Example: ready polls at 0, 100, 200 and 300 ms with the same fingerprint; at 200
                // the screen has been steady for 200 ms but total time is under 250, and at 300 it
                // counts as stable.
                stableChange = observeOnly
                        || checks > 1 && now - changed >= 150 && now - started >= 250;
            } else {
                if (!matched) {
                    changed = now;
                    fingerprint = null;
                }
                stableChange = false;
            }
            // Without a condition the wait is capped at 500 ms for observe-only calls or 1000 ms
            // for actions, and lower if timeoutMs is lower. A condition gets the full timeout.
            // Example: an action with timeoutMs 5000 and no verify waits at most 1000 ms.
            var waitLimit = condition == null ? Math.min(timeout, observeOnly ? 500 : 1_000) : timeout;
            if (!(condition != null && matched || condition == null && stableChange)
                    && now - started < waitLimit && ActionDeadline.remaining() != 0
                    && checks < 201) {
                // Each pause is at most 100 ms and never longer than the action deadline or what
                // is left of the wait, but at least 1 ms. Example: wait limit 1000, 970 ms
                // elapsed: pause 30 ms.
                pause(Math.min(100, Math.min(ActionDeadline.remaining(), Math.max(1, waitLimit - (now - started)))));
                continue;
            }
            // Only the final snapshot is reported. maxItems defaults to 40 and is bounded to
            // 1..300.
            result.put("accessibility", last != null && ready(last) ? "available" : "unavailable");
            if (last != null && ready(last)) {
                if (shouldObserve) result.putAll(observations.observe(last,
                        GesturePlan.integer(arguments, "maxItems", 40, 1, 300), Json.string(arguments, "since")));
                if (developer) result.put("ui", last);
                if (condition != null) {
                    result.put("verification", Map.of("matched", matched));
                    // A condition still unmet at the end of the wait turns an otherwise successful
                    // action into verification_timeout, but inputDelivered is left as it was.
                    if (!matched) {
                        result.put("ok", false);
                        result.put("outcome", "failed");
                        result.put("code", "verification_timeout");
                        result.put("error", "The expected state was not observed. Check the current state before repeating input.");
                    }
                }
            } else result.putAll(fault("observation_failed", "The app could not be read. Observe this display again.", result.get("inputDelivered")));
            if (condition != null && name.equals("android.open")) result.put("readiness", matched ? "ready" : "not_ready");
            break;
        } catch (RuntimeException failure) {
            result.putAll(fault("observation_failed", "The result could not be read. Observe this display again.", result.get("inputDelivered")));
            result.put("accessibility", "unavailable");
            break;
        }
    }
    // This is repeated after the loop so verification and readiness are set even when the catch
    // above ended polling.
    if (condition != null) {
        result.put("verification", Map.of("matched", matched));
        if (name.equals("android.open")) result.put("readiness", matched ? "ready" : "not_ready");
    }
    // if_needed captures only when the tree is weak: no ready snapshot, an unmet condition,
    // unlabeled or ambiguous controls, truncated output, or no app node with a non-blank label.
    // The null check on last comes first, so appNodes never sees null.
    if (image.equals("always") || image.equals("if_needed") && (last == null || !ready(last) || !matched || result.containsKey("unlabeledControls") || result.containsKey("ambiguousControls")
            || Boolean.TRUE.equals(result.get("truncated"))
            || Observations.appNodes(last).stream().noneMatch(item -> !Observations.label(item).isBlank()))) {
        try {
            var frame = captureImage(display, GesturePlan.number(arguments, "scale", 0.5));
            if (frame.containsKey("screenshotId")) {
                result.put("image", frame);
                result.put("screenshot", "available");
                // Without a condition, a working screenshot turns an observation_failed result
                // into success with a warning, because coordinate input can use the screenshotId.
                // Verification failures are never changed this way.
                if (condition == null && "observation_failed".equals(result.get("code"))) {
                    result.put("ok", true);
                    result.put("outcome", "succeeded");
                    result.remove("code");
                    result.remove("error");
                    result.put("warning", "Controls are unavailable. Use this screenshot and screenshotId for coordinate input, or observe again.");
                }
            } else result.put("screenshot", "unavailable");
        } catch (RuntimeException failure) {
            result.put("screenshot", "unavailable");
        }
    }
    return result;
}

/**
 * Resolves the target, copies gesture parameters into the reference, and sends it as a backend
 * "target" action. retried is shared between the resolve-time refresh and the send-time refresh,
 * so the target is refreshed at most once per call.
 */
private Map<String, Object> targetAction(Map<String, Object> arguments, Map<String, Object> snapshot,
        int display, String intent) {
    var windowId = window(arguments);
    var observation = snapshot;
    var retried = false;
    Map<String, Object> reference;
    try {
        reference = resolve(arguments, snapshot, display, intent);
    } catch (InputNotSentException failure) {
        try {
            // Only stale_target gets a refresh. Other resolve failures are rethrown into the inner
            // catch and become a fault that carries the original snapshot's observation.
            if (!failure.code.equals("stale_target")) throw failure;
            observation = recoverySnapshot(display, windowId);
            // This refresh works from the observation and target ids written into the arguments.
            // The send-time refresh below works from the existing reference.
            reference = observations.refreshTarget(Json.string(arguments, "observation"),
                    Json.string(arguments, "target"), display, observation, intent);
            retried = true;
        } catch (InputNotSentException secondFailure) {
            // The observation attached is the recovery snapshot if it was read, otherwise the one
            // the caller passed in.
            var result = fault(secondFailure.code, secondFailure.getMessage(), false);
            result.putAll(observations.observe(observation, 40, null));
            return result;
        }
    }
    try {
        // The reference map is sent to the backend, so it must be mutable and take these optional
        // gesture parameters.
        for (var name : List.of("text", "mode", "holdMs", "direction", "amount"))
            if (arguments.containsKey(name)) reference.put(name, arguments.get(name));
    } catch (InputNotSentException failure) {
        var result = fault(failure.code, failure.getMessage(), false);
        result.putAll(observations.observe(observation, 40, null));
        return result;
    }
    try {
        // One retry against a fresh observation when the target went stale before input was sent.
        for (var attempt = 0; attempt < 2; attempt++) {
            ActionDeadline.check();
            Map<String, Object> result;
            try {
                result = new LinkedHashMap<>(backend.action("target", reference));
            } catch (InputNotSentException failure) {
                result = fault(failure.code, failure.getMessage(), false);
            }
            // Input is resent only when the backend explicitly reports inputDelivered false. A
            // true or null receipt means input may have landed, so a stale result is returned as
            // it is.
            if (!retried && "stale_target".equals(result.get("code")) && Boolean.FALSE.equals(result.get("inputDelivered"))) {
                observation = recoverySnapshot(display, windowId);
                reference = Observations.refreshTarget(observation, reference);
                retried = true;
                continue;
            }
            if (retried) result.put("recovery", Map.of("observationRefreshed", true, "retries", 1));
            // A target that is still stale after refreshing comes back with a fresh observation so
            // the caller can choose again.
            if ("stale_target".equals(result.get("code"))) result.putAll(observations.observe(observation, 40, null));
            return result;
        }
        throw new IllegalStateException("Unreachable retry state");
    } catch (InputNotSentException failure) {
        var result = fault(failure.code, failure.getMessage(), false);
        result.putAll(observations.observe(observation, 40, null));
        return result;
    }
}

/**
 * Turns generic read failures into InputNotSentException observation_failed so callers report that
 * no input was sent. display_unavailable passes through unchanged.
 */
private Map<String, Object> recoverySnapshot(int display, String windowId) {
    try {
        return snapshot(display, windowId);
    } catch (InputNotSentException failure) {
        throw failure;
    } catch (RuntimeException failure) {
        throw new InputNotSentException("observation_failed",
                "No input was sent. Observe the display before retrying.");
    }
}

private Map<String, Object> captureImage(int display, double requestedScale) {
    // A focus token read before and after the screen grab must match, so a frame taken while the
    // window was switching is rejected.
    var before = backend.display(display);
    var focused = backend.captureFocus(display);
    if (!Boolean.TRUE.equals(before.get("active")) || !Objects.equals(before.get("displayId"), display)
            || focused.isBlank()) throw new IllegalStateException("Display unavailable");
    var frame = backend.screen(display, requestedScale);
    if (!focused.equals(backend.captureFocus(display))) throw new IllegalStateException("Focus changed during capture");
    var stored = new LinkedHashMap<>(frame);
    stored.put("focusToken", focused);
    stored.put("focusedActivity", backend.focus(display));
    // remember returns its own copy. The displayCreatedAt added to the stored entry is not in the
    // returned frame; convertCoordinates uses it to detect a recreated display.
    frame = remember(stored);
    if (frame.get("screenshotId") instanceof String handle) shots.get(handle).put("displayCreatedAt", before.get("createdAt"));
    return frame;
}

/**
 * Retries capture until a frame has a screenshotId, then rethrows the last failure. With the
 * default 5000 ms and 100 ms pauses, about 50 waits fit, so the 51-attempt cap and the deadline
 * end near the same point.
 */
private Map<String, Object> captureReadyImage(int display, double requestedScale, int deadline) {
    var started = clock.getAsLong();
    RuntimeException last = null;
    for (var attempt = 0; attempt < 51; attempt++) {
        ActionDeadline.check();
        try {
            var frame = captureImage(display, requestedScale);
            if (frame.containsKey("screenshotId")) return frame;
            last = new IllegalStateException("Frame unavailable");
        } catch (RuntimeException failure) {
            last = failure;
        }
        // Whichever is smaller, the local deadline or the action deadline, decides when to give
        // up.
        var remaining = Math.min(deadline - (clock.getAsLong() - started), ActionDeadline.remaining());
        if (remaining <= 0) break;
        pause(Math.min(100, remaining));
    }
    throw last == null ? new IllegalStateException("No screen capture") : last;
}

/**
 * A selector is matched against an observation of up to 300 controls and must select exactly one.
 * Zero or several raise an error that carries the observation. The chosen id and the observation
 * id are written into arguments, where the stale-target refresh later reads them.
 */
private Map<String, Object> resolve(Map<String, Object> arguments, Map<String, Object> snapshot, int display, String intent) {
    if (arguments.containsKey("selector")) {
        var observed = observations.observe(snapshot, 300, null);
        @SuppressWarnings("unchecked") var nodes = (List<Map<String, Object>>) observed.get("controls");
        var selector = PrimitiveArguments.map(arguments.get("selector"));
        var candidates = nodes.stream().filter(node -> ObservationCondition.selects(selector, node)).collect(Collectors.toList());
        if (candidates.size() != 1) throw new InputNotSentException(candidates.isEmpty()
                ? "target_not_found" : "ambiguous_target", "Choose a unique control from this observation.",
                Map.of("observation", observed));
        arguments.put("target", candidates.get(0).get("id"));
        arguments.put("observation", observed.get("observation"));
    }
    return observations.target(Json.string(arguments, "observation"), Json.string(arguments, "target"), display, snapshot, intent);
}

/**
 * Repeats: check the until selector against the current observation, stop on a unique match,
 * several matches, the end of the container or a limit, otherwise scroll the resolved container
 * once and observe again. delivered is null when a receipt is missing, true once any scroll is
 * delivered, and otherwise keeps its previous value.
 */
private Map<String, Object> scrollUntil(Map<String, Object> arguments, Map<String, Object> snapshot) {
    // display is read straight from the arguments as a Number, not through the bounded integer
    // reader.
    var display = ((Number) arguments.get("display")).intValue();
    var scrolls = 0;
    var maximum = GesturePlan.integer(arguments, "maxScrolls", 5, 1, 20);
    var found = false;
    var ended = false;
    Boolean delivered = false;
    var started = clock.getAsLong();
    var timeout = GesturePlan.integer(arguments, "timeoutMs", 5_000, 0, 20_000);
    // resolve writes target and observation ids into this copy, which the refresh below reads
    // back.
    var scroll = new LinkedHashMap<>(arguments);
    var observation = snapshot;
    var retried = false;
    Map<String, Object> reference;
    try {
        reference = resolve(scroll, snapshot, display, "scroll");
    } catch (InputNotSentException failure) {
        // Failures other than stale_target propagate out of execute to run, which turns them into
        // a fault.
        if (!failure.code.equals("stale_target")) throw failure;
        observation = snapshot(display, window(arguments));
        reference = observations.refreshTarget(Json.string(scroll, "observation"), Json.string(scroll, "target"), display,
                observation, "scroll");
        retried = true;
    }
    Map<String, Object> summary = Json.mapOf("ok", true, "outcome", "succeeded");
    Map<String, Object> result;
    for (;;) {
        try {
            List<Map<String, Object>> locators = ObservationCondition.controls(observation).stream()
                    .filter(node -> ObservationCondition.selects(PrimitiveArguments.map(arguments.get("until")), node))
                    .collect(Collectors.toList());
            // The destination is checked before each scroll, so one that is already visible
            // returns found after zero scrolls.
            if (locators.size() > 1) {
                result = fault("ambiguous_target", "The destination matches several controls. Choose a more specific selector.", delivered);
                break;
            }
            if (locators.size() == 1) {
                result = summary;
                found = true;
                break;
            }
            // maxScrolls defaults to 5 and is bounded to 1..20. The timeout runs from the start of
            // scrollUntil.
            if (ended || scrolls >= maximum || clock.getAsLong() - started >= timeout) {
                result = summary;
                break;
            }
            var target = reference;
            // The container must still exist with the same nodeId and windowKey. Otherwise the
            // loop stops with stale_target rather than scrolling something else.
            var container = Observations.appNodes(observation).stream()
                    .filter(node -> Objects.equals(node.get("nodeId"), target.get("nodeId"))
                            && Observations.windowKey(node).equals(target.get("windowKey"))).findFirst().orElse(null);
            if (container == null) {
                result = fault("stale_target", "The scroll container disappeared. Observe the display again.", delivered);
                break;
            }
            Observations.validateTarget(observation, reference);
            reference.put("direction", arguments.get("direction"));
            // amount defaults to 1 when none is given.
            reference.put("amount", arguments.getOrDefault("amount", 1));
            ActionDeadline.check();
            try {
                result = backend.action("target", reference);
            } catch (InputNotSentException failure) {
                result = fault(failure.code, failure.getMessage(), false);
            } catch (RuntimeException failure) {
                result = fault("input_outcome_unknown", "The scroll has no receipt. Observe before trying again.", null);
                delivered = null;
                // A scroll with no receipt ends the loop at once and leaves delivered null.
                break;
            }
            // Example: the first scroll reports true and the second reports false, so delivered
            // stays true. A null receipt sets it to null until a later true.
            delivered = result.get("inputDelivered") == null
                    ? null : Boolean.TRUE.equals(result.get("inputDelivered")) ? Boolean.TRUE : delivered;
            // Same single resend rule as targetAction: once, and only after an explicit
            // inputDelivered false.
            if (!retried && "stale_target".equals(result.get("code")) && Boolean.FALSE.equals(result.get("inputDelivered"))) {
                observation = snapshot(display, window(arguments));
                reference = Observations.refreshTarget(observation, reference);
                ActionDeadline.check();
                try {
                    result = backend.action("target", reference);
                } catch (InputNotSentException failure) {
                    result = fault(failure.code, failure.getMessage(), false);
                } catch (RuntimeException failure) {
                    result = fault("input_outcome_unknown", "The scroll has no receipt. Observe before trying again.", null);
                }
                delivered = result.get("inputDelivered") == null
                        ? null : Boolean.TRUE.equals(result.get("inputDelivered")) ? Boolean.TRUE : delivered;
                summary.put("recovery", Map.of("observationRefreshed", true, "retries", 1));
                retried = true;
            }
            // A resent scroll still counts as one round.
            scrolls++;
            // A failed scroll ends the loop and keeps its own code and error.
            if (!Boolean.TRUE.equals(result.get("ok"))) break;
            ended = Boolean.TRUE.equals(result.get("endReached"));
            // endReached from this scroll stops the loop after the destination is checked once
            // more against the new observation.
            observation = snapshot(display, window(arguments));
        } catch (InputNotSentException failure) {
            result = fault(failure.code, failure.getMessage(), delivered);
            break;
        } catch (RuntimeException failure) {
            result = fault("observation_failed", "The scroll result could not be read. Observe this display again.", delivered);
            break;
        }
    }
    // These overwrite any values the backend or a fault put in the result.
    result.put("inputDelivered", delivered);
    result.put("scrolls", scrolls);
    result.put("found", found);
    result.put("endReached", ended);
    // Running out of scrolls without finding the target turns success into end_reached or
    // scroll_limit, depending on endReached.
    if (!found && Boolean.TRUE.equals(result.get("ok"))) {
        result.put("ok", false);
        result.put("outcome", "failed");
        result.put("code", ended ? "end_reached" : "scroll_limit");
        result.put("error", ended ? "The target was not found before the end of this container."
                : "The target was not found within the scroll limit.");
    }
    result.putAll(observations.observe(observation, GesturePlan.integer(arguments, "maxItems", 40, 1, 300), null));
    if (found && arguments.containsKey("verify")) {
        // Verification runs through run as an observe call with the time left, floored at 0. The
        // sessionId is copied so the display 0 session check passes. inputDelivered is put back
        // afterward because the observe result reports false.
        var verify = Json.mapOf("display", display, "verify", arguments.get("verify"),
                "timeoutMs", Math.max(0, timeout - (clock.getAsLong() - started)));
        for (var key : List.of("sessionId", "windowId")) if (arguments.containsKey(key)) verify.put(key, arguments.get(key));
        result.putAll(run("android.observe", verify));
        result.put("inputDelivered", delivered);
    }
    return result;
}

private Map<String, Object> snapshot(int display, String windowId) {
    RuntimeException last = null;
    // Up to three attempts with 50 ms between them. display_unavailable is thrown at once without
    // retrying, while a tree reporting ok false is retried like other read failures.
    for (var attempt = 0; attempt < 3; attempt++) {
        ActionDeadline.check();
        try {
            var state = backend.display(display);
            if (!Boolean.TRUE.equals(state.get("active")) || !Objects.equals(((Number) state.get("displayId")).intValue(), display))
                throw new InputNotSentException("display_unavailable", "Begin a task to access a display.");
            var result = new LinkedHashMap<>(backend.tree(display, windowId));
            if (Boolean.FALSE.equals(result.get("ok"))) throw new IllegalStateException("Tree read failed");
            if (windowId != null) result.put("windowId", windowId);
            result.put("display", display);
            result.put("focusedActivity", backend.focus(display));
            // observedAt is wall-clock time, unlike the elapsed clock used for every timing
            // decision.
            result.put("observedAt", Instant.now().toString());
            return result;
        } catch (InputNotSentException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            last = failure;
            if (attempt < 2) pause(50);
        }
    }
    throw last;
}

private static void pause(long milliseconds) {
    if (milliseconds > 0) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored, and the deadline check lets an interrupted action
            // stop instead of carrying on silently.
            Thread.currentThread().interrupt();
            ActionDeadline.check();
        }
    }
}

private static boolean ready(Map<String, Object> observation) {
    // Ready means at least one app node and at least one window that Observations.selectedWindow
    // accepts.
    return !Observations.appNodes(observation).isEmpty() && Observations.windows(observation).stream()
            .anyMatch(window -> Observations.selectedWindow(observation, window));
}

private static String focusedPackage(Map<String, Object> observation) {
    // Returns the first non-blank package among app nodes, or an empty string. The caller compares
    // it by equality, not by prefix.
    return Observations.appNodes(observation).stream()
            .map(node -> Observations.str(node.get("package")))
            .filter(value -> !value.isBlank()).findFirst().orElse("");
}

private static Map<String, Object> fault(String code, String message, Object delivered) {
    // A null delivered gives outcome unknown; true or false both give failed. The value is echoed
    // as inputDelivered.
    return Json.mapOf("ok", false, "outcome", delivered == null ? "unknown" : "failed",
            "inputDelivered", delivered, "code", code, "error", message);
}

/**
 * Failed frames come back as an unchanged copy. Only frames with numeric sourceWidth and
 * sourceHeight get a screenshotId and a stored entry. The returned map keeps pngBase64, while the
 * stored copy drops it.
 */
public synchronized Map<String, Object> remember(Map<String, Object> frame) {
    Map<String, Object> result = new LinkedHashMap<>(frame);
    if (Boolean.FALSE.equals(result.get("ok"))) return result;
    for (var key : List.of("ok", "screenshotCaptureMs", "screenshotEncodingMs", "elapsedMs")) result.remove(key);
    if (result.get("sourceWidth") instanceof Number && result.get("sourceHeight") instanceof Number) {
        var handle = UUID.randomUUID().toString();
        result.put("screenshotId", handle);
        result.put("observedAt", Instant.now().toString());
        // Scale is image size over source size. Example: width 540 from a source of 1080 gives
        // scaleX 0.5.
        result.put("scaleX", ((Number) result.get("width")).doubleValue() / ((Number) result.get("sourceWidth")).doubleValue());
        result.put("scaleY", ((Number) result.get("height")).doubleValue() / ((Number) result.get("sourceHeight")).doubleValue());
        Map<String, Object> stored = new LinkedHashMap<>(result);
        stored.remove("pngBase64");
        // Stored with the elapsed clock so convertCoordinates can measure age on the same scale.
        stored.put("capturedElapsedMs", clock.getAsLong());
        shots.put(handle, stored);
        // Keep only the most recent captures.
        while (shots.size() > 32) shots.remove(shots.keySet().iterator().next());
        return result;
    }
    return result;
}

// Maps screenshot pixel coordinates back to display coordinates after checking the capture is still current.
private synchronized void convertCoordinates(Map<String, Object> arguments, int display) {
    var shot = shots.get(Json.string(arguments, "screenshotId"));
    // Unknown ids and captures older than 120000 ms on the clock get the same expiry error.
    if (shot == null || clock.getAsLong() - ((Number) shot.get("capturedElapsedMs")).longValue() > 120_000L)
        throw new IllegalArgumentException("Screenshot expired. Take a new screenshot before sending input.");
    if (((Number) shot.get("displayId")).intValue() != display)
        throw new IllegalArgumentException("Screenshot belongs to a different display");
    var state = backend.display(display);
    var focused = backend.captureFocus(display);
    // A different createdAt means the display was recreated. Entries without a focusToken fall
    // back to comparing against focusedActivity.
    if (!Boolean.TRUE.equals(state.get("active")) || !Objects.equals(state.get("displayId"), display)
            || !Objects.equals(state.get("createdAt"), shot.get("displayCreatedAt")) || focused.isBlank()
            || !focused.equals(shot.getOrDefault("focusToken", shot.get("focusedActivity"))))
        throw new InputNotSentException("stale_screenshot", "The display or focused window changed. Take a new screenshot.");
    if (arguments.get("expectedPackage") instanceof String expected && !focused.startsWith(expected + "/"))
        throw new InputNotSentException("wrong_app", "The expected app is not focused. Take a new screenshot.");
    // The display size must still match the source size of the capture, or the stored scale no
    // longer applies.
    if (((Number) state.get("width")).intValue() != ((Number) shot.get("sourceWidth")).intValue()
            || ((Number) state.get("height")).intValue() != ((Number) shot.get("sourceHeight")).intValue())
        throw new IllegalArgumentException("Display size changed. Take a new screenshot.");
    // When focused is true, the focus token that was just checked is passed to the backend as
    // captureFocus.
    if (Boolean.TRUE.equals(arguments.get("focused"))) arguments.put("captureFocus", focused);
    var width = ((Number) shot.get("width")).intValue();
    var height = ((Number) shot.get("height")).intValue();
    var scaleX = ((Number) shot.get("scaleX")).doubleValue();
    var scaleY = ((Number) shot.get("scaleY")).doubleValue();
    if (arguments.containsKey("x")) {
        // Coordinates are bounded to the image's pixel range, then divided by the scale and
        // floored. Example: at scale 0.5, x 100 maps to 200 and x 101 maps to 202.
        var x = GesturePlan.integer(arguments, "x", -1, 0, width - 1);
        var y = GesturePlan.integer(arguments, "y", -1, 0, height - 1);
        arguments.put("x", (int) Math.floor(x / scaleX));
        arguments.put("y", (int) Math.floor(y / scaleY));
    }
    if (arguments.containsKey("preset")) {
        var preset = Json.string(arguments, "preset");
        // The plan is built in screenshot pixel space on a copy, so holdMs 0 for swipe does not
        // leak into the arguments that are sent.
        var planned = new LinkedHashMap<>(arguments);
        if (preset.equals("swipe")) planned.put("holdMs", 0);
        var plan = GesturePlan.create(preset.equals("paths") ? "multi_touch" : preset.equals("swipe") ? "drag" : preset,
                planned, width, height);
        // Presets other than swipe and drag are sent as explicit paths, with each point divided by
        // the scale and left unfloored.
        if (!preset.equals("swipe") && !preset.equals("drag")) {
            var paths = new ArrayList<Object>();
            for (List<float[]> path : plan.paths) {
                var points = new ArrayList<Object>();
                for (float[] xy : path) {
                    points.add(Json.mapOf("x", xy[0] / scaleX, "y", xy[1] / scaleY));
                }
                paths.add(points);
            }
            arguments.put("preset", "paths");
            arguments.put("paths", paths);
        } else {
            // Swipe and drag endpoints are scaled directly as doubles, without flooring.
            arguments.put("x1", GesturePlan.number(arguments, "x1", -1.0) / scaleX);
            arguments.put("x2", GesturePlan.number(arguments, "x2", -1.0) / scaleX);
            arguments.put("y1", GesturePlan.number(arguments, "y1", -1.0) / scaleY);
            arguments.put("y2", GesturePlan.number(arguments, "y2", -1.0) / scaleY);
        }
    }
}

/**
 * The single-argument defaults ignore windowId and requestedScale, and the display number is
 * dropped in display(int). captureFocus defaults to the ordinary focus string.
 */
public interface Backend {
    Map<String, Object> display();
    default Map<String, Object> display(int display) { return display(); }
    default String captureFocus(int display) { return focus(display); }
    Map<String, Object> tree(int display);
    default Map<String, Object> tree(int display, String windowId) { return tree(display); }
    Map<String, Object> screen(int display);
    default Map<String, Object> screen(int display, double requestedScale) { return screen(display); }
    String focus(int display);
    Map<String, Object> action(String tool, Map<String, Object> arguments);
}
}
