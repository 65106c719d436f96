/*
 * The show path of one ad slot. open copies the request, stamps its serial number, picks one
 * usable scheme by weight, and queues one execution per unit of that scheme's passing templates,
 * in weighted random order. showNext then shows the first queued unit that is ready, out of type
 * cool-down and past its rcd. The unit's callbacks report to the game through AdvManager; a
 * failure before showing moves on to the next queued unit, and refresh pushes the ready state
 * whenever it changes.
 */
package cn.norrovia.base.adv;

import cn.norrovia.launch.ULSplashActivity;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * An ad position of the game. open() picks one of its schemes, lines up the units of that scheme's
 * templates and shows the first that can show; a unit that fails hands on to the next. Results go
 * to the game through AdvManager's send*Result methods.
 */
public class AdvSlot {
    /**
     * Shared by every slot, as lastShowTimes is, so a unit's rcd counts shows made through any
     * slot.
     */
    private static final Random random = new Random();
    /** When each unit last showed, for its template's rcd. */
    private static final HashMap<String, Long> lastShowTimes = new HashMap<>();

    private final String id;
    private final ArrayList<AdvScheme> schemes;
    /**
     * The execution being shown, or null when the slot is idle; onClose and failures clear it.
     */
    private AdvExecution current;
    private JsonObject request;
    /**
     * Units still to try for the current request, in show order; open clears and rebuilds it each
     * time.
     */
    private final ArrayList<AdvExecution> pending = new ArrayList<>();
    /**
     * Set by onReward and reset for each unit shown, so onClose can tell whether a video paid out.
     */
    private boolean rewarded;
    /** The current unit has shown, so a failure now ends it rather than trying another. */
    private boolean shown;
    /**
     * The last state reported to the game; refresh reports only when getState differs from it.
     */
    private int state = AdvManager.STATE_NONE;

    public AdvSlot(String id, ArrayList<AdvScheme> schemes) {
        this.id = id;
        this.schemes = schemes;
    }

    public AdvExecution getCurrent() {
        return current;
    }

    public void setCurrent(AdvExecution current) {
        this.current = current;
    }

    public void open(long requestNum, JsonValue data) {
        // Works on a copy, so the serial number and later fields stay off the caller's object.
        request = new JsonObject(ULUtils.asObject(data, new JsonObject()));
        request.set("requestSerialNum", requestNum);
        pending.clear();
        AdvScheme scheme = pickScheme();
        if (scheme != null) {
            for (String tid : orderTemplates(scheme)) {
                for (AdvTemplateItem item : orderItems(AdvManager.advListMap.get(tid))) {
                    // Each unit gets its own copy of the request, so the rewardType and the type
                    // set later on it stay per unit.
                    JsonObject unitData = new JsonObject(request);
                    unitData.set("rewardType", item.getRewardType());
                    pending.add(new AdvExecution(advKey(item), unitData));
                }
            }
        }
        // Also runs when no scheme is usable; the queue is then empty, so the fail result is sent
        // at once.
        showNext(false);
    }

    /** Shows the next unit in line that can show; a branch is counted as such. */
    private void showNext(boolean branch) {
        // A unit that is gone or can't show now is dropped for this request, not retried.
        while (!pending.isEmpty()) {
            AdvExecution next = pending.remove(0);
            ULAdvObjectBase unit = AdvManager.getAdvObject(next.getAdvKey());
            if (unit == null || !canShow(unit)) {
                continue;
            }
            if (branch) {
                AdvManager.onAdvShowFailed(next.getAdvKey(), next.getData());
            }
            next.getData().set("type", unit.getAdvType());
            current = next;
            rewarded = false;
            shown = false;
            unit.show(next.getData());
            return;
        }
        // Nothing is left to show: the game gets code 0 with failMsg, and a splash slot also ends
        // the splash screen.
        current = null;
        AdvManager.sendOpenAdvResult(request, 0, AdvManager.failMsg);
        if (ULSplashActivity.SPLASH_ADV_ID.equals(id)) {
            ULSplashActivity.finishSplash();
        }
    }

    private boolean canShow(ULAdvObjectBase unit) {
        // A unit must be ready and its type out of cool-down, and its rcd from cdMap (keyed by adv
        // key) must have passed since its last show. A missing rcd or no recorded show lets it
        // through; for example, with rcd 30000 a show 20000 ms ago blocks the unit and a show
        // 30000 ms ago allows it.
        if (!unit.isReady() || !AdvManager.checkCoolDown(unit.getAdvType())) {
            return false;
        }
        Number rcd = AdvManager.cdMap.get(unit.getAdvKey());
        Long lastShow = lastShowTimes.get(unit.getAdvKey());
        return rcd == null || lastShow == null || System.currentTimeMillis() - lastShow >= rcd.longValue();
    }

    private static boolean isBlackListUser() {
        return AdvManager.isInBlackList() || AdvManager.isRiskUser();
    }

    /** The schemes whose exp passes and whose black list matches the user. */
    private List<AdvScheme> usableSchemes() {
        boolean blackListUser = isBlackListUser();
        List<AdvScheme> usable = new ArrayList<>();
        for (AdvScheme scheme : schemes) {
            // A scheme is usable only when its black-list flag equals the user's
            // black-list-or-risk status and its exp evaluates true.
            if (scheme.isBlackList() == blackListUser && AdvManager.evaluateExpression(scheme.getExp())) {
                usable.add(scheme);
            }
        }
        return usable;
    }

    /** By weight among the usable schemes. */
    private AdvScheme pickScheme() {
        List<AdvScheme> candidates = usableSchemes();
        List<Integer> weights = new ArrayList<>();
        for (AdvScheme scheme : candidates) {
            weights.add(scheme.getWeight());
        }
        List<AdvScheme> ordered = orderByWeight(candidates, weights);
        // Only the head of the weighted order is needed; the result is null when no scheme passes
        // or all weights are 0 or less.
        return ordered.isEmpty() ? null : ordered.get(0);
    }

    private static String advKey(AdvTemplateItem item) {
        return item.getModuleName() + "_" + item.getArg();
    }

    /** The scheme's templates whose exp passes, ordered by tidWeights. */
    private static List<String> orderTemplates(AdvScheme scheme) {
        JsonArray tids = scheme.getTids();
        List<String> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (int i = 0; i < tids.size(); i++) {
            String tid = ULUtils.asString(tids.get(i), "");
            AdvTemplateConfig config = AdvManager.advConfigMap.get(tid);
            if (config != null && AdvManager.evaluateExpression(config.getExp())) {
                candidates.add(tid);
                // A template with no weight at its index gets 0 and is left out; exp is evaluated
                // on every call, so changed conditions apply at once.
                weights.add(i < scheme.getTidWeights().size() ? scheme.getTidWeights().get(i).asInt() : 0);
            }
        }
        return orderByWeight(candidates, weights);
    }

    /** The template's units ordered by argWeights. */
    private static List<AdvTemplateItem> orderItems(List<AdvTemplateItem> items) {
        List<Integer> weights = new ArrayList<>();
        if (items == null) {
            return new ArrayList<>();
        }
        for (AdvTemplateItem item : items) {
            weights.add(item.getWeight());
        }
        return orderByWeight(items, weights);
    }

    /** A random order in which heavier items tend to come first; weight 0 or less leaves one out. */
    static <T> List<T> orderByWeight(List<T> items, List<Integer> weights) {
        // Orders items by repeated draws without replacement, where each item's chance is its
        // weight over the weights still left.
        List<T> restItems = new ArrayList<>();
        List<Integer> restWeights = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            if (weights.get(i) > 0) {
                restItems.add(items.get(i));
                restWeights.add(weights.get(i));
                total += weights.get(i);
            }
        }
        List<T> ordered = new ArrayList<>();
        while (!restItems.isEmpty()) {
            int pick = random.nextInt(total);
            int i = 0;
            // Walks the cumulative weights. With weights A 3 and C 1, a pick of 0 to 2 lands on A,
            // while 3 passes A with 0 left and lands on C, so A comes first 3 times in 4.
            while (pick >= restWeights.get(i)) {
                pick -= restWeights.get(i);
                i++;
            }
            // The chosen weight leaves the total, so the next draw covers only the rest, and
            // nextInt never gets 0 while items remain.
            total -= restWeights.remove(i);
            ordered.add(restItems.remove(i));
        }
        return ordered;
    }

    private ULAdvObjectBase currentUnit() {
        return current == null ? null : AdvManager.getAdvObject(current.getAdvKey());
    }

    public void onShow(String tag, JsonObject data) {
        ULAdvObjectBase unit = currentUnit();
        // Ignored when the slot has no current unit, so a late callback after close sends nothing.
        if (unit == null) {
            return;
        }
        shown = true;
        // The show time feeds the rcd check in canShow; the type-slot record added next is undone
        // in onClose.
        lastShowTimes.put(unit.getAdvKey(), System.currentTimeMillis());
        AdvManager.addTypeSlot(unit.getAdvType(), id);
        // Native units send their native data with the show result; other units send a plain show
        // success.
        if (unit instanceof ULAdvNativeObjectBase) {
            AdvManager.sendOpenNativeAdvResult(data, unit.getAdvType(), 1, AdvManager.LOAD_NATIVE_SUCCESS_MSG,
                    ((ULAdvNativeObjectBase) unit).getNativeData());
        } else {
            AdvManager.sendOpenAdvResult(data, 1, AdvManager.SHOW_SUCCESS_MSG);
        }
    }

    public void onClick(String tag, JsonObject data) {
        AdvManager.sendClickAdvResult(data, 1, AdvManager.CLICK_SUCCESS_MSG);
    }

    public void onReward(String tag, JsonObject data) {
        rewarded = true;
        AdvManager.sendRewardAdvResult(data, 1, AdvManager.SHOW_SUCCESS_MSG);
    }

    /** The ad is over: a video that gave no reward says so, then the slot is free again. */
    public void onClose(JsonObject data) {
        ULAdvObjectBase unit = currentUnit();
        if (unit != null) {
            // A video closed without onReward gets a reward result with code 0 before the close
            // result.
            if (AdvManager.AdvType.video.name().equals(unit.getAdvType()) && !rewarded) {
                AdvManager.sendRewardAdvResult(data, 0, AdvManager.videoNotFinishedMsg);
            }
            AdvManager.removeFromTypeSlots(unit.getAdvType(), id);
        }
        // The slot is idle from here on; refresh then pushes its new ready state, and a splash
        // slot ends the splash.
        current = null;
        AdvManager.sendSdkCloseAdvResult(data, 1, AdvManager.CLOSE_AD_MSG);
        refresh();
        if (ULSplashActivity.SPLASH_ADV_ID.equals(id)) {
            ULSplashActivity.finishSplash();
        }
    }

    /** The unit failed: before it showed the next in line is tried, after it the ad is over. */
    public void onFailed(String tag, JsonObject data) {
        onShowError(data);
    }

    public void onShowError(JsonObject data) {
        // Once the unit has shown, a failure goes through onClose, so the game still gets its
        // close and reward results.
        if (shown) {
            onClose(data);
            return;
        }
        current = null;
        showNext(true);
    }

    /** Closes the current ad at the game's request. */
    public void close(JsonValue data) {
        ULAdvObjectBase unit = currentUnit();
        // With nothing showing, the game gets code 0; otherwise the unit is asked to close and
        // code 1 is sent at once, without waiting for the unit.
        if (unit == null) {
            AdvManager.sendCloseAdvResult(data, 0, AdvManager.SLOT_NO_AD_MSG);
            return;
        }
        unit.close(ULUtils.asObject(data, null));
        AdvManager.sendCloseAdvResult(data, 1, AdvManager.CLOSE_SUCCESS_MSG);
    }

    /** STATE_READY when a unit that this slot could show now is ready, else STATE_NONE. */
    public int getState() {
        // Walks schemes, templates and units with the same filters as open but without picking one
        // scheme, so any usable scheme with a showable unit makes the slot ready; the random
        // orders change only how soon a match is found.
        for (AdvScheme scheme : usableSchemes()) {
            for (String tid : orderTemplates(scheme)) {
                for (AdvTemplateItem item : orderItems(AdvManager.advListMap.get(tid))) {
                    ULAdvObjectBase unit = AdvManager.getAdvObject(advKey(item));
                    if (unit != null && canShow(unit)) {
                        return AdvManager.STATE_READY;
                    }
                }
            }
        }
        return AdvManager.STATE_NONE;
    }

    /** Pushes the slot's state to the game when it has changed. */
    public void refresh() {
        int newState = getState();
        // Comparing with the last reported state keeps repeated monitor rounds from resending an
        // unchanged state.
        if (newState != state) {
            state = newState;
            AdvManager.reportSlotState(id);
        }
    }

    /** Refreshes when one of this slot's units is of that type. */
    public void notifyAdvType(String type) {
        // Searches all schemes and templates without the exp, weight or black-list filters, and
        // stops at the first match, so the slot refreshes at most once.
        for (AdvScheme scheme : schemes) {
            for (JsonValue tid : scheme.getTids()) {
                List<AdvTemplateItem> items = AdvManager.advListMap.get(ULUtils.asString(tid, ""));
                for (AdvTemplateItem item : items == null ? new ArrayList<AdvTemplateItem>() : items) {
                    ULAdvObjectBase unit = AdvManager.getAdvObject(advKey(item));
                    if (unit != null && type.equals(unit.getAdvType())) {
                        refresh();
                        return;
                    }
                }
            }
        }
    }
}
