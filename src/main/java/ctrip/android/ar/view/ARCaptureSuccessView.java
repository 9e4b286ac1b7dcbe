/*
 * Shows a capture-success screen inside an Activity. initView inflates the layout and wires all
 * four clickable views to one shared listener. It then reads stored share data and an achievement
 * link, which decide whether the share and achievement controls appear. setGiftModel stores the
 * gift returned on exit and fills the achievement text, and setLBSActivityID supplies the id
 * logged with clicks. startVisiableAnimator plays the entrance animation and then, at most once
 * per stored flag, a share guide.
 */
package ctrip.android.ar.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ctrip.android.ar.R;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.android.basebusiness.utils.ResoucesUtils;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.share.CTShare;
import ctrip.business.share.CTShareModel;
import ctrip.business.ubt.CtripActionLogUtil;
import ctrip.foundation.sp.SharedPreferenceUtil;
import ctrip.foundation.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ARCaptureSuccessView extends RelativeLayout {
    private Context context;
    private ImageView backButton;
    private ImageView shareButton;
    private ImageView boothImage;
    private ImageView giftImage;
    private ImageView lightImage;
    private ImageView foamImage;
    private ImageView shareGuide;
    private TextView carryOnText;
    private TextView achievementText;
    private TextView buText;
    private CTShareModel shareModel;
    private CtripGiftModel giftModel;
    /**
     * Set only when the stored share JSON parses and has a non-empty title and content. It both
     * hides the share button and gates the share guide.
     */
    private boolean hasShareModel = false;
    private String achievementUrl;
    private String activityDataJson;
    private String achieveText;
    /**
     * Defaults to 0, so setLBSActivityID must run before any click for the logged EventsID to be
     * meaningful.
     */
    private long lbsActivityId;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back and carry-on behave the same way: the current giftModel goes back to the caller
            // as a RESULT_OK extra and the Activity finishes. This cast requires the view's
            // context to be an Activity.
            if (v.getId() == backButton.getId() || v.getId() == carryOnText.getId()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("giftmodel",
                        giftModel);
                ((Activity) context).setResult(
                        Activity.RESULT_OK,
                        resultIntent);
                ((Activity) context).finish();
            } else if (v.getId() == shareButton.getId()) {
                // The data-source callback returns the shareModel built in initView for every
                // share type.
                CTShare share = new CTShare(context, "Printscreen");
                share.doCustomShare(new CTShare.CTShareDataSourceListener() {
                    @Override
                    public CTShareModel getShareModel(CTShare.CTShareType shareType) {
                        return shareModel;
                    }
                }, new CTShare.CTShareResultListener() {
                    @Override
                    public void onShareResultBlock(CTShare.CTShareResult shareResult, CTShare.CTShareType shareType, String shareContext) {
                        if (shareResult.equals(CTShare.CTShareResult.CTShareResultSuccess)) {
                            if (!shareType.equals(CTShare.CTShareType.CTShareTypeQQ) && !shareType.equals(CTShare.CTShareType.CTShareTypeWeixinCircle) && !shareType.equals(CTShare.CTShareType.CTShareTypeWeixinFriend))
                                if (shareType.equals(CTShare.CTShareType.CTShareTypeSinaWeibo)) {
                                }
                        }
                    }
                }, 15);
                // The share click is logged right after the share UI starts, whatever the outcome.
                Map<String, Object> map = new HashMap<>();
                map.put("EventsID", lbsActivityId);
                CtripActionLogUtil.logCode("c_AR_ctripmon_catch_share", map);
            } else if (v.getId() == achievementText.getId()) {
                // Opens the link read from preferences. This view is visible only when that link
                // is non-empty.
                CtripH5Manager.openUrl(context, achievementUrl, "");
                Map<String, Object> map = new HashMap<>();
                map.put("EventsID", lbsActivityId);
                CtripActionLogUtil.logCode("c_AR_ctripmon_catch_album", map);
            }
        }
    };

    public ARCaptureSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ARCaptureSuccessView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public void initView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.ar_capture_success_v2, this);
        giftImage = view.findViewById(R.id.ar_catch_gift_view);
        foamImage = view.findViewById(R.id.ar_catch_foam_view);
        boothImage = view.findViewById(R.id.ar_catch_booth);
        lightImage = view.findViewById(R.id.ar_catch_light_view);
        buText = view.findViewById(R.id.ar_catch_bu_text);
        carryOnText = view.findViewById(R.id.ar_catch_carryon);
        achievementText = view.findViewById(R.id.ar_catch_achievement);
        backButton = view.findViewById(R.id.ar_map_back_btn);
        shareButton = view.findViewById(R.id.ar_share_btn);
        shareGuide = view.findViewById(R.id.ar_share_guide);
        carryOnText.setOnClickListener(clickListener);
        achievementText.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        
        // Both values default to the empty string. An empty or malformed share string makes the
        // JSONObject constructor throw, which is caught below, so shareModel stays unset and
        // sharing is hidden.
        Object  activityData=SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "activityDataShare", "");
        Object  achievementUrlOjb =  SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "achievementUrl", "");
        if(activityData!=null){
        	activityDataJson=(String)activityData;
        	try {
				JSONObject responseJsonObject=new JSONObject(activityDataJson);
				 shareModel = new CTShareModel(responseJsonObject.optString("Title"), responseJsonObject.optString("Content"), responseJsonObject.optString("Link"), responseJsonObject.optString("Icon"));
				 if(!StringUtil.emptyOrNull(shareModel.getTitle())&&!StringUtil.emptyOrNull(shareModel.getMessage())){
					 hasShareModel=true; 
				 }
			} catch (Exception e) {

			}
        }
        
        // The achievement button appears only with a stored link. Its label is replaced by the
        // stored ViewMyResultButtonText when that text is non-empty, and otherwise it keeps the
        // layout's text.
        if( achievementUrlOjb!=null&&!StringUtil.emptyOrNull(achievementUrlOjb.toString())){
        	 achievementText.setVisibility(View.VISIBLE);
             achievementUrl = achievementUrlOjb.toString();
             if(!StringUtil.emptyOrNull(SharedPreferenceUtil.get(context, "ViewMyResultButtonText", "").toString())){
                 achievementText.setText(SharedPreferenceUtil.get(context, "ViewMyResultButtonText", "").toString());
             }
        }else{
        	achievementText.setVisibility(View.GONE);
        } 
        if (!hasShareModel)
        	shareButton.setVisibility(View.GONE);
    }

    public void setTargetImg(Bitmap bitmap) {
        giftImage.setImageBitmap(bitmap);
    }

    public void setTargetImg(int resid) {
        giftImage.setImageResource(resid);
    }

    /**
     * Must be called before the back or carry-on click for a gift to be returned. buText is shown
     * only when positionData is JSON with a non-empty AchieveText. If positionData is empty or the
     * JSON is malformed, buText keeps its current visibility.
     */
    public void setGiftModel(CtripGiftModel giftModel){
        this.giftModel=giftModel;
        String positionData=giftModel.getPositionDataShow();
        if(!StringUtil.emptyOrNull(positionData)){
            try {
                JSONObject object=new JSONObject(positionData);
                achieveText = object.optString("AchieveText");
                if(!StringUtil.emptyOrNull(achieveText)){
                    buText.setText(achieveText);
                    buText.setVisibility(View.VISIBLE);
                }else {
                    buText.setVisibility(View.GONE);
                }

            }catch (Exception e){

            }
        }
    }
    /**
     * Runs five animators together for 1500 ms. The gift slides down 30 dp and fades in, the light
     * fades in, and the foam slides down 15 dp. The single-value translations start from each
     * view's current position.
     */
    public void startVisiableAnimator() {
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(giftImage, "translationY", new float[]{ResoucesUtils.getPixelFromDip(context,30)});
        ObjectAnimator  alphaOutAnimator = ObjectAnimator.ofFloat(giftImage, "alpha", new float[]{0,1});

        ObjectAnimator  lightOutAnimator = ObjectAnimator.ofFloat(lightImage, "alpha", new float[]{0,1});

        ObjectAnimator btnOutAnimator = ObjectAnimator.ofFloat(foamImage, "translationY", new float[]{ResoucesUtils.getPixelFromDip(context,15)});

        ObjectAnimator textOutAnimator = ObjectAnimator.ofFloat(giftImage, "alpha", new float[]{0, 1});
        AnimatorSet animatorOutSet = new AnimatorSet();
        animatorOutSet.playTogether(fadeOutAnimator,lightOutAnimator,btnOutAnimator,alphaOutAnimator,textOutAnimator);
        animatorOutSet.setDuration(1500);
        animatorOutSet.start();

        // Slides the guide in from one full width to its right with a bounce over 1000 ms. It is
        // started only after the animator set ends.
        final Animation showInAnim=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        showInAnim.setRepeatCount(0);
        showInAnim.setDuration(1000);
        showInAnim.setInterpolator(new BounceInterpolator());
        animatorOutSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hasShareModel) {
                    SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(context);
                    String guideIsSeen = mPreference.getString("CTRIPARGUIDE", "");
                    // An empty CTRIPARGUIDE value in default preferences means the guide has not
                    // been shown. Writing "true" afterwards stops it from appearing again on later
                    // captures while that preference remains.
                    if(StringUtil.emptyOrNull(guideIsSeen)) {
                        shareGuide.setVisibility(VISIBLE);
                        shareGuide.startAnimation(showInAnim);
                        mPreference.edit().putString("CTRIPARGUIDE", "true").commit();
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
    }
    public void setLBSActivityID(long activityID){
        lbsActivityId = activityID;
    }
}
