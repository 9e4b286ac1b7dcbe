/*
 * Runs a full-screen camera screen where the user looks for a gift placed at a map position and
 * taps it to catch it. The gift and the user's coordinates come from the launching intent.
 * Orientation readings (azimuth and pitch) move the gift view around the screen by its bearing
 * from the user, and arrows and tips point toward it; readings are only taken while the camera
 * surface exists. A tap on a fully visible gift starts a risk check and a capture request behind a
 * loading animation. The result appears only once both the server callback and the fixed loading
 * delay have arrived, coordinated through catchResult and loadingTimeout, while captureState
 * decides whether sensor updates move the gift or hide it.
 */
package ctrip.android.ar.arkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.ar.R;
import ctrip.android.ar.manager.CtripArGiftManager;
import ctrip.android.ar.manager.CtripArGiftManager.CaptureCallBack;
import ctrip.android.ar.manager.CtripGiftModel;
import ctrip.android.ar.manager.RiskVerifyManager;
import ctrip.android.ar.manager.RiskVerifyManager.AntiCheckListener;
import ctrip.android.ar.map.CtripARMapActivity;
import ctrip.android.ar.utils.AngleUtil;
import ctrip.android.ar.utils.TargetNode;
import ctrip.android.ar.view.ARCaptureSuccessView;
import ctrip.android.ar.view.CtripARCameraView;
import ctrip.android.ar.view.CtripARView;
import ctrip.android.ar.view.CtripCaptureLoadingLayout;
import ctrip.android.ar.view.CtripRaderView;
import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.basebusiness.utils.ResoucesUtils;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.ubt.CtripActionLogUtil;
import ctrip.foundation.sp.SharedPreferenceUtil;
import ctrip.foundation.util.StringUtil;
import ctrip.foundation.util.threadUtils.UiHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CtripARActivity extends CtripBaseActivity implements
		OnClickListener, OnTouchListener,
		ctrip.android.ar.view.CtripARCameraView.CameraStateListener {

	/**
	 * Line that updateTargetPosition fills with a direction hint or a found message on every
	 * search-state update, but only while tipsEnabled is true.
	 */
	private TextView tipText;
	private ImageView arImageView;
	/**
	 * Short message about whether the target is fully on screen; every write is followed by a
	 * posted runnable that hides it 3 seconds later.
	 */
	private TextView directionText;
	
	private TextView cameraBtnText;
	
	// capture success view
	private ARCaptureSuccessView captureSuccessView;

	private CtripCaptureLoadingLayout loadingLayout;
	private RelativeLayout searchGuideLayout;
	private TextView searchGuideBtn;
	
	// dialog
	private RelativeLayout dialogLayout;
	private TextView dialogSureBtn;
	private TextView dialogTitleText;
	private TextView dialogContentText;
	private ImageView dialogCloseBtn;

	/**
	 * Read from the "LBSActivityID" intent extra and sent with every analytics map and with the
	 * risk check.
	 */
	private long lbsActivityId;

	protected CtripARCameraView cameraView;
	
	/**
	 * The on-screen target: moved with setX/setY on each search-state sensor event and hidden in
	 * any other state.
	 */
	CtripARView giftView;
	SensorManager sensorManager;

	private CtripRaderView radarView;
	private ImageView mapBackBtn;
	private ImageView closeBtn;
	private RelativeLayout arLayout;

	private CtripGiftModel giftModel;
	/**
	 * Taken from the intent extras; together with the gift's coordinates they give the bearing
	 * through AngleUtil.getAngle.
	 */
	private double userLatitude, userLongitude;

	/**
	 * Pixel size of the gift view from dimens; subtracted from the screen size so the mapped
	 * offsets span only positions where the whole view fits.
	 */
	int arViewWidth = 0;
	int arViewHeight = 0;
	
	private View leftArrow, rightArrow, downArrow, upArrow;
	/**
	 * Lets unregisterSensor act only after a registration, since both surfaceDestroy and onDestroy
	 * call it.
	 */
	boolean sensorRegistered = false;
	/**
	 * Filled lazily from the default display on the first search-state update, then cached.
	 */
	int screenWidth = 0, screenHeight = 0;
	/**
	 * Tolerance around the screen edges; at 0 the gift counts as found only when the whole view
	 * lies inside the screen.
	 */
	int edgeMargin = 0;

	/**
	 * 1 means the gift is partly on screen, 2 fully off screen, 3 fully on screen; it stays 0
	 * until the first search-state update and drives onClickGift and refreshOnTouchTips.
	 */
	private int targetDirectionState;
	private ImageView switchOnView;
	private ImageView switchOffView;
	/**
	 * Set only when the image loader completes, so it stays null for an empty URL, a failed load
	 * or a load still running; it is passed to the loading layout and the success view.
	 */
	private Bitmap targetBitmap;
	
	/**
	 * Starts in search; initViews switches it to searchGuide on the first visit.
	 */
	private CaptureState captureState = CaptureState.search;
	private String backgroundImgPath;
	/**
	 * Half-angles in degrees that map onto the screen: a bearing difference of -35..35 spans the
	 * width and a pitch of -135..-45 spans the height.
	 */
	double horizontalFov = 35, verticalFov = 45;
	/**
	 * Flipped by each tap on arLayout; it starts true on the basis that surfaceCreated starts the
	 * preview.
	 */
	private boolean previewing = true;
	/**
	 * While true, updateTargetPosition writes the tips and refreshOnTouchTips does nothing; when
	 * false the roles switch.
	 */
	private boolean tipsEnabled = true;
	/**
	 * Set true when the loading delay ends; whichever of the delay runnable and the capture
	 * callback runs second shows the result.
	 */
	private boolean loadingTimeout = false;
	//网络请求返回的结果   0: 未返回   1:成功  -1：未抓到   2：有风险
	private int catchResult = 0;
	private boolean targetFound;
	
	/**
	 * search lets sensor updates move the gift and radar; catching means a request is in flight;
	 * catchSuccess makes the back key return the gift; searchGuide hides the gift behind the
	 * first-visit guide.
	 */
	public enum CaptureState {
		search, // 探索
		catching,
		catchSuccess,
		searchGuide
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before initRadar, which reads giftModel and the user coordinates set
		// there.
		setContentView(R.layout.panicar_view);

		initViews();
		initRadar();
		bindClickListeners();

	}

	private void initViews() {

		String firstInCatchPage = (String) SharedPreferenceUtil.get(this,
				"FIRST_IN_CATCH_PAGE", "");
		// giftModel
		giftModel = (CtripGiftModel) getIntent().getExtras().getSerializable(
				"giftModel");
		userLatitude = getIntent().getExtras().getDouble("latitude");
		userLongitude = getIntent().getExtras().getDouble("longitude");
		lbsActivityId = getIntent().getExtras().getLong("LBSActivityID");
		backgroundImgPath =  (String) SharedPreferenceUtil.get(this,
				"backgroudImg", "");
		radarView = findViewById(R.id.raderview);
		giftView = findViewById(R.id.ar_gift);
		giftView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickGift();				
			}
		});
		// Inner image view of the gift view; the gift image is loaded into it.
		arImageView = giftView.getARImageView();
		loadingLayout = findViewById(R.id.capture_loading_layout);
		// load the size of AR view
		arViewWidth = getResources().getDimensionPixelSize(R.dimen.ar_view_width);
		arViewHeight = getResources().getDimensionPixelSize(R.dimen.ar_view_height);
		// find views
		mapBackBtn = findViewById(R.id.ar_map_back);
		cameraView = findViewById(R.id.arCameraView);
		
		closeBtn = findViewById(R.id.ar_close);
		arLayout = findViewById(R.id.ar_layout);
		cameraBtnText = findViewById(R.id.ar_camera_btn_text);
		leftArrow = findViewById(R.id.ar_left);
		rightArrow = findViewById(R.id.ar_right);
		downArrow = findViewById(R.id.ar_down);
		upArrow = findViewById(R.id.ar_up);
		
		switchOnView = findViewById(R.id.ar_swith_on);
		switchOffView = findViewById(R.id.ar_swith_off);

		tipText = findViewById(R.id.ar_tip);
		directionText = findViewById(R.id.ar_direction);
		captureSuccessView = findViewById(R.id.capture_sucess);
		searchGuideLayout = findViewById(R.id.ar_search_guide);
		searchGuideBtn = findViewById(R.id.ar_search_guide_btn);
		
		captureSuccessView.setGiftModel(giftModel);
		captureSuccessView.setLBSActivityID(lbsActivityId);
		cameraView.initSize();
		// Registers this activity for the camera's surfaceCreated and surfaceDestroy callbacks.
		cameraView.setmStateListener(this);
		searchGuideBtn.setOnClickListener(this);
		
		// dialog
		dialogLayout = findViewById(R.id.ar_dialog);
		dialogSureBtn = findViewById(R.id.ar_dialog_sure);
		dialogTitleText = findViewById(R.id.ar_dialog_text1);
		dialogContentText = findViewById(R.id.ar_dialog_text2);
		dialogCloseBtn = findViewById(R.id.ar_close_btn);
		// Starts with the camera-off look until surfaceCreated reports whether the preview
		// started.
		setArSwitchOnOrOff(false);
		// First visit: show the guide and enter searchGuide so sensor updates keep the gift
		// hidden, then store "not" so later visits skip the guide.
		if (StringUtil.emptyOrNull(firstInCatchPage)) {
			searchGuideLayout.setVisibility(View.VISIBLE);
			captureState = CaptureState.searchGuide;
			SharedPreferenceUtil.put(this, "FIRST_IN_CATCH_PAGE", "not");
		}
		
		
		// An empty URL uses the bundled drawable and leaves targetBitmap null. A failed load also
		// shows that drawable through showImageOnFail, but only onLoadingComplete sets
		// targetBitmap.
		if (TextUtils.isEmpty(giftModel.getImageUrl())) {
			arImageView.setImageResource(R.drawable.hi_catch);
		} else {
			DisplayImageOptions mOptions;
			mOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.showImageOnFail(R.drawable.hi_catch)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoader.getInstance().displayImage(giftModel.getImageUrl(), arImageView
					, mOptions, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String s, View view) {
							
						}
						
						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {
							targetBitmap = bitmap;
						}
						
						@Override
						public void onLoadingCancelled(String s, View view) {
							
						}
					});
		}
	}
	
	/**
	 * Shows the success overlay with the bundled drawable when there is no image URL, otherwise
	 * with targetBitmap, which may still be null. Its callers already run on the UI thread, where
	 * runOnUiThread runs the Runnable at once.
	 */
	private void showCaptureSuccess() {
		if(StringUtil.emptyOrNull(giftModel.getImageUrl())){
			runOnUiThread(new Runnable() {
				@Override
					public void run() {
						captureSuccessView.setTargetImg(R.drawable.hi_catch);
					}
				});
		}else{
			captureSuccessView.setTargetImg(targetBitmap);
		}
		runOnUiThread(new Runnable() {
		@Override
			public void run() {
				captureSuccessView.setVisibility(View.VISIBLE);
				captureSuccessView.startVisiableAnimator();
			}
		});
	}

	
	/**
	 * The back button closes the screen; a tap on arLayout toggles the camera preview.
	 */
	private void bindClickListeners() {
		mapBackBtn.setOnClickListener(this);
		arLayout.setOnClickListener(this);
	}

	/**
	 * Gives the radar a single node at the bearing from the user to the gift, at a length of half
	 * of 35dp in pixels.
	 */
	private void initRadar() {

		TargetNode node = new TargetNode();
		node.degree = AngleUtil.getAngle(userLatitude, userLongitude,
				giftModel.getLatitude(), giftModel.getLongitude());
		node.length = ResoucesUtils.getPixelFromDip(this, 35) / 2;

		ArrayList<TargetNode> nodes = new ArrayList<TargetNode>();
		nodes.add(node);
		radarView.initNodes(nodes);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ar_map_back) {
			this.finish();
		}else if(id == R.id.ar_layout){
			// The preview and the switch look always change together, and previewing is flipped
			// afterwards to match.
			if(previewing){
				cameraView.stopPreview();
				setArSwitchOnOrOff(false);
			}else{
				cameraView.startPreview();
				setArSwitchOnOrOff(true);
			}
			previewing = !previewing;
		}else if(id == R.id.ar_search_guide_btn){
			// Leaving the guide returns to search, so the next sensor event shows and positions
			// the gift.
			searchGuideLayout.setVisibility(View.GONE);
			captureState = CaptureState.search;
		} 
	}

	/**
	 * Uses the orientation sensor, whose values[0] is azimuth and values[1] pitch in degrees, at
	 * the game rate. Called on every surfaceCreated, so it pairs with the unregister in
	 * surfaceDestroy.
	 */
	private void registerSensor() {
		sensorRegistered = true;
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void unregisterSensor() {
		if (sensorManager != null && sensorRegistered) {
			sensorRegistered = false;
			sensorManager.unregisterListener(sensorListener);
		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event != null) {
				// Only orientation events are handled. The radar turns only in search, but
				// updateTargetPosition runs in every state because it is what hides the gift and
				// arrows outside search.
				switch (event.sensor.getType()) {
				case Sensor.TYPE_ORIENTATION:
					//更新雷达的角度
					if (captureState ==CaptureState.search) {
					radarView.setData(event.values[0], 0);
					}
					
					updateTargetPosition(event.values[0], event.values[1]);
					refreshOnTouchTips();
					
					break;

				default:
					break;
				}

			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	
	private void updateTargetPosition(double azimuth, double pitch) {
		
		// Outside search, hide the tip, the arrows and the gift and stop; targetDirectionState
		// keeps its last value.
		if (captureState != CaptureState.search) {
			
			tipText.setVisibility(View.GONE);
			resetArrows(0);
			
			giftView.setVisibility(View.GONE);
			return;
		}
		
		giftView.setVisibility(View.VISIBLE);
		
		if (screenHeight == 0)
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		if (screenWidth == 0)
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		// The bearing is recomputed on each event from the fixed user and gift coordinates.
		TargetNode node = new TargetNode();
		node.degree = AngleUtil.getAngle(userLatitude, userLongitude,
				giftModel.getLatitude(), giftModel.getLongitude());
		// Wraps the difference into about -180..180 so the shorter turn is used: a bearing of 10
		// with an azimuth of 350 gives -340, which becomes +20, so the gift is 20 degrees to the
		// right.
		double deltaAngle = node.degree - azimuth;
		if (deltaAngle >= 180) {//判断方位是否越界
			deltaAngle = deltaAngle - 360;
		}
		if (deltaAngle <= -180){
			deltaAngle = deltaAngle + 360;
		}
		
		// calculate data
		int heightOnScreen = (int) ((-verticalFov - pitch) / (2 * verticalFov) * (screenHeight - arViewHeight));
		// Maps a delta of -35 to 0 and +35 to the full range; with a width of 1080 and a view
		// width of 280, a delta of 20 gives 55 / 70 * 800 = 628.
		int horizontalOffset = (int) ((deltaAngle - (-horizontalFov)) / (2 * horizontalFov) * (screenWidth - arViewWidth));

		// move target layout
		giftView.setX(horizontalOffset);
		giftView.setY(heightOnScreen);
		
		String toastMsg = "";
		tipText.setTextColor(Color.parseColor("#FFFFFF"));
		
		// Vertical cases are tested first, so a gift that is off both the top and the left shows
		// only the up arrow.
		if (heightOnScreen < 0 - edgeMargin) {
			// find target by going up
			// gift is higher than the top line of screen
			
			//判断目标物是否完全显示
			if (heightOnScreen > -(edgeMargin + arViewHeight)) { 
				targetDirectionState = 1;
            } else {
            	targetDirectionState = 2;
            }
			targetFound = false;
			
			toastMsg += "就在你附近了，向上找一下吧";
			
			resetArrows(2);
			upArrow.setVisibility(View.VISIBLE);
			playArrowAnimation(upArrow, 2);
		} else if (heightOnScreen > screenHeight - (arViewHeight - edgeMargin)) {
			// find target by going down
			
			// gift is lower than the bottom of screen
			//判断目标物是否完全显示
			if (heightOnScreen < screenHeight - edgeMargin) { 
				targetDirectionState = 1;
            } else {
            	targetDirectionState = 2;
            }
			targetFound = false;
			
			toastMsg += "就在你附近了，向下找一下吧";
			
			resetArrows(4);
			downArrow.setVisibility(View.VISIBLE);
			playArrowAnimation(downArrow, 4);
		} else if (horizontalOffset < 0 - edgeMargin) {
			// find target by going left
			// gift is at left side of screen
			//判断目标物是否完全显示
			if (horizontalOffset > -(edgeMargin + arViewWidth)) { 
				targetDirectionState = 1;
            } else {
            	targetDirectionState = 2;
            }
			targetFound = false;
			toastMsg += "就在你附近了，向左找一下吧";

			resetArrows(1);
			leftArrow.setVisibility(View.VISIBLE);
			playArrowAnimation(leftArrow, 1);
		} else if (horizontalOffset > screenWidth - arViewWidth + edgeMargin) {
			// find target by going right
			// gift is at right side of screen
			
			//判断目标物是否完全显示的状态
			if (horizontalOffset < screenWidth - edgeMargin) {
				targetDirectionState = 1;
			} else {
				targetDirectionState = 2;
			}
			targetFound = false;
			toastMsg += "就在你附近了，向右找一下吧";
			
			resetArrows(3);
			rightArrow.setVisibility(View.VISIBLE);
			playArrowAnimation(rightArrow, 3);
		}else {// 目标出现到屏幕中间
			// Whole view inside the screen: no arrows, state 3 makes a tap on the gift start a
			// catch, and the tip switches to the highlight colour.
			resetArrows(0);
			targetFound = true;
			toastMsg = "已发现目标物，请点击获取";
			tipText.setTextColor(Color.parseColor("#37FDF1"));
			
			targetDirectionState = 3;
		}

		// The tip is shown on every search-state update; with tips disabled it keeps whatever text
		// it last had.
		tipText.setVisibility(View.VISIBLE);
		if (tipsEnabled)  tipText.setText(toastMsg);
	}

	/**
	 * The code names the arrow to keep (1 left, 2 up, 3 right, 4 down) and stops and hides the
	 * other three, 0 hides all four, and other values change nothing; callers then show and
	 * animate the kept arrow themselves.
	 */
	private void resetArrows(int out) {
		if (out == 1) { //目标物向左移出了画面
			upArrow.clearAnimation();
			rightArrow.clearAnimation();
			downArrow.clearAnimation();
			upArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			downArrow.setVisibility(View.GONE);
		} else if (out == 2) {//目标物向上移出了画面
			leftArrow.clearAnimation();
			rightArrow.clearAnimation();
			downArrow.clearAnimation();
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			downArrow.setVisibility(View.GONE);
		} else if (out == 3) {//目标物向右移出了画面
			leftArrow.clearAnimation();
			upArrow.clearAnimation();
			downArrow.clearAnimation();
			leftArrow.setVisibility(View.GONE);
			upArrow.setVisibility(View.GONE);
			downArrow.setVisibility(View.GONE);
		} else if (out == 4) {//目标物向下移出了画面
			leftArrow.clearAnimation();
			upArrow.clearAnimation();
			rightArrow.clearAnimation();
			leftArrow.setVisibility(View.GONE);
			upArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
		} else if (out == 0) {// 目标物在屏幕上，无方向
			leftArrow.clearAnimation();
			upArrow.clearAnimation();
			rightArrow.clearAnimation();
			downArrow.clearAnimation();
			leftArrow.setVisibility(View.GONE);
			upArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			downArrow.setVisibility(View.GONE);
		}
	}

	private void playArrowAnimation(View arrow, int direction) {
		// Starts only when the arrow has no animation or it has not started, so the many sensor
		// events per second do not restart it; direction codes match resetArrows.
		if (arrow.getAnimation() == null
				|| !arrow.getAnimation().hasStarted()) {

			Animation animation = null;
			if (direction == 1)  animation = AnimationUtils.loadAnimation(this, R.anim.ar_finding_left_anim);
			else if (direction == 2) animation = AnimationUtils.loadAnimation(this, R.anim.ar_finding_top_anim);
			else if (direction == 3) animation = AnimationUtils.loadAnimation(this, R.anim.ar_finding_right_anim);
			else if (direction == 4) animation = AnimationUtils.loadAnimation (this, R.anim.ar_finding_bottom_anim);

			arrow.startAnimation(animation);

			animation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				// Restarting on end makes the arrow animation loop until resetArrows clears it.
				public void onAnimationEnd(Animation animation) {
					animation.start();
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		PageCode = "AR_ctripmon_catch";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also unregisters here in case surfaceDestroy did not run; the sensorRegistered guard
		// makes a second call do nothing.
		unregisterSensor();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch event it receives.
		return true;
	}
	@Override
	public void surfaceCreated() {
		// The switch look follows whether the preview actually opened.
		boolean openResult = cameraView.startPreview();
		cameraView.setBackground(null);
		// Orientation updates begin only once the camera surface exists, and end when it is
		// destroyed.
		registerSensor();
		if (openResult) {
			setArSwitchOnOrOff(true);
		}else {
			setArSwitchOnOrOff(false);
		}
	}

	@Override
	public void surfaceDestroy() {
		// Stops both preview and sensor; surfaceCreated starts both again.
		cameraView.stopPreview();
		unregisterSensor();
	}
	/**
	 * Created on the thread that builds the activity, so its delayed hides run on the UI thread.
	 */
	Handler uiHandler = new Handler();
	/**
	 * 提示目标物是否在屏幕内，3秒后隐藏
	 */
	public void refreshOnTouchTips() {
		// Each call queues its own 3-second hide, so with continuous sensor calls an older queued
		// hide can clear the text until the next event shows it again.
		if (tipsEnabled == false) {
			if (targetDirectionState == 2) {
				directionText.setVisibility(View.VISIBLE);
				directionText.setText("当前屏幕内没有目标物");
			} else if (targetDirectionState == 1) {
				directionText.setVisibility(View.VISIBLE);
				directionText.setText("目标物未完全显示");
			} else if (targetDirectionState == 3) {
				directionText.setVisibility(View.GONE);
			}
			uiHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					directionText.setVisibility(View.GONE);
				}
			}, 3000);
		}
		
	}
	
	/**
	 * 按钮的监听方法
	 */
	public void onClickGift() {
		// The tap is logged every time, before the state checks.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("EventsID", lbsActivityId);
		map.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
		map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
		map.put("Latitude", userLatitude);
		map.put("Longitude", userLongitude);
		CtripActionLogUtil.logCode("c_AR_ctripmon_catch_get",  map);

		// States 2 and 1 show a message and log a failed catch; state 0, before any search-state
		// update, only logs the tap and queues the hide.
		if (targetDirectionState == 2) {
			directionText.setVisibility(View.VISIBLE);
			directionText.setText("当前屏幕内没有目标物");
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("isservice", "N");
			map1.put("EventsID", lbsActivityId);
			map1.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
			map1.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
			map1.put("Latitude", userLatitude);
			map1.put("Longitude", userLongitude);
			CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map1);
		} else if (targetDirectionState == 1 ){
			directionText.setVisibility(View.VISIBLE);
			directionText.setText("目标物未完全显示");
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("isservice", "N");
			map2.put("EventsID", lbsActivityId);
			map2.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
			map2.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
			map2.put("Latitude", userLatitude);
			map2.put("Longitude", userLongitude);
			CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map2);
		} else if (targetDirectionState == 3){
			directionText.setVisibility(View.GONE);
		}
		
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				directionText.setVisibility(View.GONE);
			}
		}, 3000);
		

		// State 3 starts a catch: a risk check with a null listener, so its outcome is not used
		// here, then catching (the next sensor event hides the gift), the loading animation, the
		// capture request and the timeout runnable.
		if (targetDirectionState == 3) {	
			
			riskVerify(lbsActivityId, "CP0049002", giftModel.getDistributionID()+"", giftModel, null);
			captureState = CaptureState.catching;
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.startLoading(targetBitmap);
			sendCatchManager();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Handshake with sendCatchManager: if the callback has already stored a
					// result, it is shown here; otherwise the callback sees loadingTimeout and
					// shows it itself, so no result appears before LOADING_TIME.
					loadingTimeout = true;
					if (catchResult == 1 && captureState == CaptureState.catching) {
						loadingLayout.stopLoading();
						loadingLayout.setVisibility(View.GONE);
						showCaptureSuccess();
						giftView.setVisibility(View.VISIBLE);
						captureState = CaptureState.catchSuccess;
						// Records the catch under the key "distributionID-distributionType".
						CtripARMapActivity.addCatchData(giftModel.getDistributionID()+"-"+giftModel.getDistributionType());
					} else if (catchResult == -1 && captureState == CaptureState.catching) {
						// Clears both flags so the next catch attempt starts from an empty
						// handshake.
						catchResult = 0;
						loadingTimeout = false;
						
						loadingLayout.stopLoading();
						loadingLayout.setVisibility(View.GONE);
						// The dismiss listener hides the dialog and returns to search so the user
						// can try again.
						showNormalDialog("好可惜，没有抓到", "再试试吧", new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogLayout.setVisibility(View.GONE);
								giftView.setVisibility(View.VISIBLE);
								captureState = CaptureState.search;
							}
						}, true);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("isservice", "N");
						map.put("EventsID", lbsActivityId);
						map.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
						map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
						map.put("Latitude", userLatitude);
						map.put("Longitude", userLongitude);
						CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map);
					} else if (catchResult == 2 && captureState == CaptureState.catching) {
						
						catchResult = 0;
						loadingTimeout = false;
						loadingLayout.stopLoading();
						loadingLayout.setVisibility(View.GONE);
						// A risk result uses a dialog without the close button but the same
						// dismiss behaviour.
						showNormalDialog("抱歉，您可能违反了游戏规则", "无法继续参与", new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogLayout.setVisibility(View.GONE);
								giftView.setVisibility(View.VISIBLE);
								captureState = CaptureState.search;
							}
						}, false);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("isservice", "N");
						map.put("EventsID", lbsActivityId);
						map.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
						map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
						map.put("Latitude", userLatitude);
						map.put("Longitude", userLongitude);
						CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map);
					}
				}
			}, CtripCaptureLoadingLayout.LOADING_TIME);
		}
	}

	/**
	 * Appends "id-type" to a comma-separated list in preferences without checking for duplicates:
	 * a stored "12-1" plus gift 34 of type 2 gives "12-1,34-2", and an empty store gives just
	 * "34-2".
	 */
	public void saveDistributionID() {
		
		Object object = SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "distribution_id_list", "");
		
		String result;
		if (StringUtil.emptyOrNull(object.toString())) {
			result = giftModel.getDistributionID()+"-"+giftModel.getDistributionType();
		} else {
			result = object+","+giftModel.getDistributionID()+"-"+giftModel.getDistributionType();
		}
		SharedPreferenceUtil.put(CtripBaseApplication.getInstance(), "distribution_id_list", result);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back press after a successful catch returns RESULT_OK with the gift under
		// "giftmodel"; super then handles the back press, and the map back button sets no result.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			if (captureState == CaptureState.catchSuccess) {
				Intent intent = new Intent();
				intent.putExtra("giftmodel", giftModel);
				setResult(RESULT_OK, intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	public void sendCatchManager() {
		CtripArGiftManager.getInstance().captureObject(giftModel.getGiftID(), giftModel.getlBSActivityID(), giftModel.getDistributionID(), giftModel.getDistributionType(),giftModel.getLocationType(), new CaptureCallBack() {
			
			@Override
			public void callback(boolean result) {
				// Callbacks are posted to the UI thread, the same thread as the timeout runnable,
				// so the shared flags and views are only touched there.
				UiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A failure stores -1; if the loading delay has already ended it is shown
						// at once and the flags are reset, otherwise the timeout runnable shows
						// it.
						if (!result) {
							catchResult = -1;
							if (loadingTimeout && captureState == CaptureState.catching) {
								catchResult = 0;
								loadingTimeout = false;
								loadingLayout.stopLoading();
								loadingLayout.setVisibility(View.GONE);
								showNormalDialog("好可惜，没有抓到", "再试试吧", new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialogLayout.setVisibility(View.GONE);
										giftView.setVisibility(View.VISIBLE);
										captureState = CaptureState.search;
									}
								}, true);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("isservice", "N");
								map.put("EventsID", lbsActivityId);
								map.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
								map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
								map.put("Latitude", userLatitude);
								map.put("Longitude", userLongitude);
								CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map);
							}
						} else {
							//成功逻辑
							saveDistributionID();
							Map<String, Object> map1 = new HashMap<String, Object>();
							map1.put("EventsID", lbsActivityId);
							map1.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
							map1.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
							map1.put("Latitude", userLatitude);
							map1.put("Longitude", userLongitude);
							CtripActionLogUtil.logCode("o_AR_ctripmon_catch_success", map1);
							catchResult = 1;
							if (loadingTimeout && captureState == CaptureState.catching) {
								loadingLayout.stopLoading();
								loadingLayout.setVisibility(View.GONE);
								showCaptureSuccess();
								giftView.setVisibility(View.VISIBLE);
								captureState = CaptureState.catchSuccess;
								CtripARMapActivity.addCatchData(giftModel.getDistributionID()+"-"+giftModel.getDistributionType());
							}
						}
					}
				});
			}
			

			@Override
			public void hasRisk() {
				UiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A risk result stores 2 and follows the same rule: shown now if the delay
						// has ended, otherwise by the timeout runnable.
						catchResult = 2;
						if (loadingTimeout && captureState == CaptureState.catching) {
							catchResult = 0;
							loadingTimeout = false;
							loadingLayout.stopLoading();
							loadingLayout.setVisibility(View.GONE);
							showNormalDialog("抱歉，您可能违反了游戏规则", "无法继续参与", new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialogLayout.setVisibility(View.GONE);
									giftView.setVisibility(View.VISIBLE);
									captureState = CaptureState.search;
								}
							}, false);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("isservice", "N");
							map.put("EventsID", lbsActivityId);
							map.put("GiftID", giftModel!=null?giftModel.getGiftID():"");
							map.put("DistrictID", SharedPreferenceUtil.get(CtripBaseApplication.getInstance(), "districtID", 0L));
							map.put("Latitude", userLatitude);
							map.put("Longitude", userLongitude);
							CtripActionLogUtil.logCode("o_AR_ctripmon_catch_fail", map);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Its parameters shadow the fields of the same names; the user coordinates always come from
	 * the fields.
	 */
	public void riskVerify(long lbsActivityId, String actionCode, String giftId, CtripGiftModel giftModel, AntiCheckListener listener) {
		new RiskVerifyManager().startAntiCheatRequest(lbsActivityId, userLatitude, userLongitude, actionCode, giftId, giftModel, listener);
	}
	
	/**
	 * Both buttons get the same listener, which must hide dialogLayout itself; isShowClose chooses
	 * whether the close button shows and which label the confirm button gets.
	 */
	public void showNormalDialog(String title, String content, OnClickListener listener, boolean isShowClose) {
		dialogLayout.setVisibility(View.VISIBLE);
		dialogSureBtn.setOnClickListener(listener);
		dialogCloseBtn.setOnClickListener(listener);
		dialogTitleText.setText(title);
		dialogContentText.setText(content);
		if (isShowClose) {
			dialogCloseBtn.setVisibility(View.VISIBLE);
			dialogSureBtn.setText("好的");
		} else {
			dialogCloseBtn.setVisibility(View.GONE);
			dialogSureBtn.setText("知道了");
		}
		
	}
	
	/**
	 * On means the camera is running: on background, blue text, on switch, close button hidden.
	 * Off shows the close button with the no-camera image.
	 */
	public void setArSwitchOnOrOff(boolean isOn) {
		if(isOn){
			arLayout.setBackgroundResource(R.drawable.ar_on);
			cameraBtnText.setTextColor(Color.parseColor("#099fde"));
			switchOffView.setVisibility(View.GONE);
			switchOnView.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.GONE);
		}else{
			arLayout.setBackgroundResource(R.drawable.ar_off);
			switchOffView.setVisibility(View.VISIBLE);
			switchOnView.setVisibility(View.GONE);
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setImageResource(R.drawable.ar_no_camera);
			cameraBtnText.setTextColor(Color.parseColor("#ffffff"));
		}
	}
}
