/*
 * Runs tween animations (move by, scale to, fade to) on one or more page ImageViews found by tag.
 * The constructor parses the targets and an ordered list of steps. Each step gets a duration in
 * seconds and a start offset in milliseconds; steps play one after another when sequence is true
 * and all at once otherwise, and the latest end time is tracked. prepareInteraction and
 * resetInteraction build one PausableAnimationSet per found view, reading the start scale, anchor
 * and opacity from the background layer of the same name. Fire starts the sets, and pause, resume
 * and stop act on them alongside the inherited audio.
 */
package com.evtetec.istorytime.book.data.interactions;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evtetec.istorytime.activity.BookActivity;
import com.evtetec.istorytime.book.data.BookDataManager;
import com.evtetec.istorytime.book.data.PageBackground;
import com.evtetec.istorytime.book.data.PageLayers;
import com.evtetec.istorytime.book.data.actions.ActionCompleteListener;
import com.evtetec.istorytime.book.data.utils.JsonContentHandler;
import com.evtetec.istorytime.service.BookFileManager;
import com.evtetec.istorytime.ui.PausableAlphaAnimation;
import com.evtetec.istorytime.ui.PausableAnimation;
import com.evtetec.istorytime.ui.PausableAnimationSet;
import com.evtetec.istorytime.ui.PausableScaleAnimation;
import com.evtetec.istorytime.ui.PausableTranslateAnimation;
import com.evtetec.istorytime.ui.UIUtils;
import com.evtetec.istorytime.ui.EvtetecResolution;
import com.evtetec.istorytime.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayAnimationInteraction extends PageInteraction {
    List<String> targets = new ArrayList<String>();
    List<AnimationParams> animParams = new ArrayList<AnimationParams>();
    BookFileManager fileMgr;
    /**
     * True by default when params are present, so steps run back to back; an entry without params
     * leaves it false.
     */
    boolean sequence;
    /**
     * End of the latest step in milliseconds; each step is padded to this length so all steps in a
     * set share one total length.
     */
    long totalDuration = 0;
    /**
     * Filled by resetAnimation and keyed by target tag; a target whose view is not found has no
     * entry and is skipped by fire, pause, resume and stop.
     */
    Map<String, PausableAnimationSet> animMap = new HashMap<String, PausableAnimationSet>();
    Map<String, ImageView>  targetMap = new HashMap<String, ImageView>();
    boolean isPreview;
    boolean isDestroyed;
    View curPageView;
    PageLayers layers;

    public PlayAnimationInteraction(JSONObject obj, BookFileManager fileManager, boolean isPreview) {
        super(obj, fileManager, isPreview);

        JSONObject data = obj.optJSONObject("params");
        if(data != null) {
            this.sequence = data.optBoolean("sequence", true);
            JSONArray targetsJson = data.optJSONArray("targets");
            if(targetsJson != null) {
                for (int i = 0; i < targetsJson.length(); i++) {
                    String target = targetsJson.optString(i, null);
                    if (target != null) {
                        targets.add(target);
                    }
                }
            }
            Log.d(TAG, "Parsing anim " + data.toString());
            this.fileMgr = fileManager;
            this.isPreview = isPreview;
            JSONArray animParamsJson = data.optJSONArray("animation");
            if(animParamsJson!=null) {
                Log.d(TAG, "Parsing anim  array" + animParamsJson.length());
                // Running start time in milliseconds; it advances only in sequence mode, so
                // parallel steps all start at 0.
                int startOffset = 0;
                for (int i = 0; i < animParamsJson.length(); i++) {
                    JSONObject animParamsObj = animParamsJson.optJSONObject(i);
                    Log.d(TAG,"Parsing anim obj" +animParamsObj);
                    if (animParamsObj != null) {
                        String type = animParamsObj.optString("type");
                        Log.d(TAG,"Parsing anim parm: "+type);
                        AnimationParams params = null;
                        // An unknown type leaves params null, so the step is dropped without
                        // moving later offsets.
                        if (type != null) {
                            if (type.equalsIgnoreCase("fade to")) {
                                // A missing opacity defaults to 0, which fades fully out.
                                params = new FadeToParams();
                                ((FadeToParams) params).opacity = (float) animParamsObj.optDouble("opacity", 0);
                            } else if (type.equalsIgnoreCase("move by")) {
                                params = new MoveByParams();

                                for (EvtetecResolution resolution : EvtetecResolution.values()) {
                                    String position = animParamsObj.optString(resolution.getPositionString());
                                    MoveByParams mbParams = (MoveByParams) params;
                                    if (position != null) {
                                        mbParams.strPositions.put(resolution, position);
                                        mbParams.pointPositions.put(resolution, BookDataManager.getPointCoordinates(position));
                                        // Only the position for the device's best resolution is
                                        // converted to local screen coordinates and used as the
                                        // translation; the others are stored unscaled.
                                        if (resolution.equals(UIUtils.getBestEvtetecResolution(Settings.get().getApplicationContext()))) {
                                            //scale it.
                                            mbParams.translation = mbParams.pointPositions.get(resolution);
                                            mbParams.translation = UIUtils.convertPlistPointToLocal(Settings.get().getApplicationContext(), mbParams.translation, UIUtils.getScreenSize(Settings.get().getApplicationContext()));
                                        }
                                    }
                                }
                            } else if (type.equalsIgnoreCase("scale to")) {
                                // A missing scale defaults to 1, which leaves the size unchanged.
                                params = new ScaleToParams();
                                ((ScaleToParams) params).scale = (float) animParamsObj.optDouble("scale", 1);
                            }

                        }
                        if (params != null) {
                            // Step durations are in seconds, unlike the interaction's
                            // milliseconds.
                            params.duration = (float) JsonContentHandler.safeOptDouble(animParamsObj, "duration", -1);
                            // For example, with an interaction duration of 2500 ms a step without
                            // its own lasts 2.5 s, and if both are missing it lasts 1 s.
                            if(params.duration < 0) {
                                // a step without its own takes the interaction's, by its magnitude
                                params.duration = Math.abs(duration) / 1000f;
                            }
                            // Catches an explicit 0 on the step, or a missing step value when the
                            // interaction duration is 0.
                            if(params.duration == 0) {
                                // keep the animation from having zero length
                                params.duration = 0.001f;
                            }
                            // Truncated to whole milliseconds: 1.2345 s becomes 1234 ms.
                            int durationMillis = (int)(params.duration * 1000);

                            params.offset = startOffset;
                            // With sequence on, steps of 1 s, 0.5 s and 2 s get offsets 0, 1000
                            // and 1500 and a totalDuration of 3500; with it off, every offset is 0
                            // and totalDuration is 2000.
                            if (sequence) {
                                startOffset += durationMillis;
                            }
                            if (totalDuration < (params.offset + durationMillis)) {
                                totalDuration = params.offset + durationMillis;
                            }
                            animParams.add(params);
                        }

                    }
                }
            } else {
                Log.d(TAG, "Parsing anim array is null");

            }
        }
    }

    @Override
    public void prepareInteraction(View curPageView, ActionCompleteListener listener, BookActivity.BookStateType bookStateType, PageLayers layers) {
        super.prepareInteraction(curPageView, listener, bookStateType, layers);
        this.curPageView = curPageView;
        this.layers = layers;
        // Building needs both the page view and the layers, so it runs only after both are stored.
        resetAnimation();
    }

    private void resetAnimation() {
        Log.d(TAG, "Play interaction preparing");
        // Without targets, a page view or layers, nothing is built and firing does nothing visual.
        if(targets == null || targets.size() == 0 || curPageView == null || layers == null) {
            return;
        }
        for (final String target : targets) {
            final ImageView thisView = (ImageView) curPageView.findViewWithTag(target);
            if (thisView != null) {
                // With false, each step keeps its own interpolator; fill-after holds the view at
                // each step's final state instead of snapping back when the set ends.
                PausableAnimationSet viewAnims  = new PausableAnimationSet(false);
                viewAnims.setFillEnabled(true);
                viewAnims.setFillBefore(false);
                viewAnims.setFillAfter(true);
                for (final AnimationParams params : animParams) {
                    Animation anim = null;
                    if (params instanceof PlayAnimationInteraction.MoveByParams) {
                        MoveByParams mbParams = (MoveByParams) params;
                        // Y is negated: a translation of (40, 30) moves the view 40 px right and
                        // 30 px up, because Android's y axis points down.
                        anim = new PausableTranslateAnimation(0,mbParams.translation.x,0,-mbParams.translation.y);
                    }
                    else if (params instanceof PlayAnimationInteraction.ScaleToParams) {
                        ScaleToParams scale = (ScaleToParams) params;
                        // The cast expects a BitmapDrawable; a view with no bitmap gets no scale
                        // step.
                        if(((BitmapDrawable) thisView.getDrawable()).getBitmap() != null) {
                            PageBackground backgroundDef = null;
                            // The start scale and anchor come from the background layer whose name
                            // matches the target, ignoring case; with no matching layer the step
                            // is skipped.
                            for(PageBackground bkgd : layers.getBkgdLayers()) {
                                if(bkgd.getName().equalsIgnoreCase(target)) {
                                    backgroundDef = bkgd;
                                    break;
                                }
                            }
                            if(backgroundDef != null) {
                                float fromScale = backgroundDef.getScale();
                                PointF anchorPoint = backgroundDef.getAnchorPoint();
                                // The anchor's y is flipped: an anchor of (0.5, 0.2) pivots at
                                // half the width and 0.8 of the height from the top.
                                anim = new PausableScaleAnimation(fromScale, scale.scale,fromScale, scale.scale,Animation.RELATIVE_TO_SELF, anchorPoint.x, Animation.RELATIVE_TO_SELF, (1.0f-anchorPoint.y));
                            }
                        }
                    }
                    else if (params instanceof PlayAnimationInteraction.FadeToParams) {
                        PageBackground backgroundDef = null;
                        for(PageBackground bkgd : layers.getBkgdLayers()) {
                            if(bkgd.getName().equalsIgnoreCase(target)) {
                                backgroundDef = bkgd;
                                break;
                            }
                        }
                        final FadeToParams ftParams = (FadeToParams) params;
                        if(backgroundDef != null) {
                            // The fade starts from the layer's configured opacity, not from the
                            // view's current alpha; with no matching layer the step is skipped.
                            anim = new PausableAlphaAnimation(backgroundDef.getOpacity(),ftParams.opacity);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The end opacity is also written onto the drawable itself, so
                                    // 0.6 becomes alpha 153.
                                    Drawable drawable = thisView.getDrawable();
                                    if (drawable != null) {
                                        drawable.setAlpha((int)(ftParams.opacity*255));
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                    }
                    if (anim != null) {
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setDuration((long)(params.duration*1000.0f));
                        anim.setStartOffset(params.offset);
                        ((PausableAnimation)anim).setEndOffset(totalDuration-anim.getDuration()-anim.getStartOffset());
                        if (loop) {
                            // Loop makes each step in the set repeat without end.
                            anim.setRepeatCount(Animation.INFINITE);
                        }
                        viewAnims.addAnimation(anim);
                    }
                }
                // Both maps are keyed by target, so rebuilding a target replaces its earlier view
                // and set.
                targetMap.put(target,thisView);
                animMap.put(target, viewAnims);
            }
        }
    }


    @Override
    public void resetInteraction() {
        if(isDestroyed) {
            isDestroyed = false;
        }
        Log.d(TAG, "Reset interaction called" );
        super.fireCount = 0;
        // Clearing first means that a target whose view has since gone away is dropped instead of
        // keeping its old set.
        targetMap.clear();
        animMap.clear();
        resetAnimation();
    }

    @Override
    public void destroyInteraction() {
        super.destroyInteraction();
        // Only the audio is released; the built sets and views stay in place, and resetInteraction
        // clears this flag.
        isDestroyed = true;
    }

    @Override
    public void stopInteraction() {
        super.stopInteraction();
        if(targets != null) {
            for (final String target : targets) {
                ImageView targetView = targetMap.get(target);
                AnimationSet animSet = animMap.get(target);
                // A set is cancelled only if its view was also found.
                if(animSet != null && targetView !=  null) {
                    Log.d(TAG,"Stoppingtarget animation "+target + " " + targetView.getTag());
                    animSet.cancel();
                }
            }
        }
    }

    @Override
    public void resumeInteraction() {
        super.resumeInteraction();
        if(targets != null) {
            for (final String target : targets) {
                PausableAnimationSet animSet = animMap.get(target);
                if(animSet != null) {
                    Log.d(TAG,"resuming  animation "+target);
                    animSet.resume();
                }
            }
        }
    }

    @Override
    public void pauseInteraction() {
        super.pauseInteraction();
        if(targets != null) {
            for (final String target : targets) {
                PausableAnimationSet animSet = animMap.get(target);
                if(animSet != null) {
                    Log.d(TAG,"pausing animation "+target);
                    animSet.pause();
                }
            }
        }
    }


    @Override
    public void fireInteraction() {
        super.fireInteraction();
        if(targets != null) {
            for (final String target : targets) {
                ImageView targetView = targetMap.get(target);
                AnimationSet animSet = animMap.get(target);
                if(animSet != null && targetView !=  null) {
                    Log.d(TAG,"Starting target animation "+target + " " + targetView.getTag());
                    // startAnimation starts the set from its beginning on every fire, even when
                    // that set is already running.
                    targetView.startAnimation(animSet);
                }
            }
        }
    }

    /**
     * Per-step timing: duration in seconds, and offset in milliseconds from the start of the set.
     */
    public abstract class AnimationParams {
        float duration;
        int offset;
    }

    public class MoveByParams extends AnimationParams {
        /**
         * Translation in local screen coordinates for the device's best resolution; the two maps
         * keep every resolution's raw value.
         */
        Point translation;
        Map<EvtetecResolution, String> strPositions = new HashMap<EvtetecResolution, String>();
        Map<EvtetecResolution,Point> pointPositions = new HashMap<EvtetecResolution, Point>();
    }

    public class ScaleToParams extends AnimationParams {
        float scale;
    }
    public class FadeToParams extends AnimationParams {
        float opacity;
    }
}
