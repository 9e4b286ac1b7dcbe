/*
 * Shows one panorama at a time in a VrPanoramaView, with an optional strip of thumbnails for
 * switching between panoramas. Callers use getInstance().launch, which packs the big-picture,
 * thumbnail and room-name lists into the intent. onCreate reads them back, decides whether the
 * strip can be used, then builds the views, starts the first image load and fills the strip, in
 * that order. Each load runs in an ImageLoadTask that fetches a bitmap off the main thread, hands
 * it to the panorama view and cancels any earlier task. The static selectedIndex is shared with
 * ThumbnailAdapter, and tapping the panorama slides the strip in or out.
 */
package ctrip.android.vr.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import ctrip.android.ar.R;
import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.basebusiness.utils.ResoucesUtils;
import ctrip.android.vr.thumbnail.ThumbnailAdapter;
import ctrip.business.ubt.CtripActionLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CtripVRActivity extends CtripBaseActivity implements View.OnClickListener{
    
    /**
     * 小图列表
     */
    private RecyclerView thumbList;
    /**
     * 全景View
     */
    private VrPanoramaView panoView;
    private LinearLayout listContainer;
    private ImageView backButton;
    private LinearLayout progressLayout;
    /**
     * 小图
     */
    private ArrayList<String> smallPicUrls;
    /**
     * 大图
     */
    private ArrayList<String> bigPicUrls;
    /**
     * 房间名
     */
    private ArrayList<String> roomNames;
    /**
     * Created by getInstance with a plain constructor; launch on it needs only the Context passed
     * in.
     */
    private static CtripVRActivity instance;
    private ThumbnailAdapter thumbAdapter;
    /**
     * 列表是否显示
     */
    private boolean listShown=true;
    /**
     * 是否没图片
     */
    private boolean listHidden=true;
    /**
     * 大图加载成功
     */
    public boolean panoLoaded;
    /**
     * Filled just before centering a clicked thumbnail and read only there.
     */
    private int firstVisible;
    private int lastVisible;
    private LinearLayoutManager layoutManager;
    /**
     * 选中的位置
     */
    public static int selectedIndex=-1;

    /**
     * 大图的options
     */
    private VrPanoramaView.Options panoOptions=new VrPanoramaView.Options();

    private Uri currentUri;
    /**
     * At most one load is meant to be running; loadImage cancels the previous one before starting
     * another.
     */
    private ImageLoadTask loadTask;
    /**
     * Set by setupViews for the current orientation and handed to SpacingDecoration.
     */
    private int topSpacing=0;
    private int leftSpacing=0;
    
    public static CtripVRActivity getInstance(){
        if(instance==null){
            synchronized (CtripVRActivity.class){
                if (instance==null){
                    instance=new CtripVRActivity();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns 1 when the activity was started and 0 when there are no big pictures, after showing
     * a toast. The arguments are cast to ArrayList, so any other type throws ClassCastException.
     * Null thumbnails or names are passed on and later hide the strip.
     */
    public int launch(Context context,Object pics,Object thumbs,Object names){
        int result=1;
        selectedIndex=-1;
        bigPicUrls=(ArrayList)pics;
        smallPicUrls=(ArrayList)thumbs;
        roomNames=(ArrayList)names;
        
        if(bigPicUrls!=null && bigPicUrls.size()>0){
            Intent intent=new Intent(context,CtripVRActivity.class);
            intent.putStringArrayListExtra("bigpic",bigPicUrls);
            intent.putStringArrayListExtra("smallpic",smallPicUrls);
            intent.putStringArrayListExtra("names",roomNames);
            context.startActivity(intent);
        }else{
            Toast.makeText(context,"没有vr图片",Toast.LENGTH_LONG).show();
            result=0;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bigPicUrls=getIntent().getStringArrayListExtra("bigpic");
        smallPicUrls=getIntent().getStringArrayListExtra("smallpic");
        roomNames=getIntent().getStringArrayListExtra("names");
        if(bigPicUrls==null){
            finish();
        }
        // The strip needs exactly one thumbnail per big picture; for example, 3 big and 2 small
        // pictures hide it.
        if(smallPicUrls==null||smallPicUrls.size()<=0||bigPicUrls.size()!=smallPicUrls.size()){
            listHidden=true;
        }else{
            listHidden=false;
        }
        // Views must exist before the load starts, because the task's onPreExecute shows
        // progressLayout right away.
        setupViews();
        loadInitialImage(getIntent());
        setupThumbnails(listHidden);
    }

    /**
     * Picks the layout: portrait-only when there is no strip, otherwise a vertical list with top
     * spacing in landscape or a horizontal list with left spacing in portrait. It also runs on
     * each configuration change, so the view fields are looked up again in the new content view
     * and that list gets its own decoration.
     */
    private void setupViews(){
        layoutManager=new LinearLayoutManager(this);
        if(listHidden){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.vr_vertical_layout);
        }else{

            if(!isPortrait()){
                setContentView(R.layout.vr_horizontal_layout);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                topSpacing=getResources().getDimensionPixelSize(R.dimen.ar_dp_10);
                leftSpacing=0;
            }else{
                setContentView(R.layout.vr_vertical_layout);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                leftSpacing=getResources().getDimensionPixelOffset(R.dimen.ar_dp_10);
                topSpacing=0;
            }
        }
        thumbList=findViewById(R.id.vr_select_list);
        panoView=findViewById(R.id.vr_pic);
        listContainer=findViewById(R.id.list_container);
        backButton=findViewById(R.id.vr_back);
        progressLayout=findViewById(R.id.progress_layout);
        SpacingDecoration decoration=new SpacingDecoration(topSpacing,leftSpacing);
        thumbList.addItemDecoration(decoration);
        backButton.setOnClickListener(this);
        panoView.setEventListener(new PanoListener());
    }
    
    private void setupThumbnails(boolean listHidden){
        if(listHidden){
            listContainer.setVisibility(View.GONE);
        }else{
            listContainer.setVisibility(View.VISIBLE);
            listShown=true;
            thumbList.setLayoutManager(layoutManager);
            thumbList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            thumbList.addOnScrollListener(new ScrollListener());
            // Each thumbnail row is 90 by 60 dp, converted to pixels for this screen.
            int width= ResoucesUtils.getPixelFromDip(this,90);
            int height=ResoucesUtils.getPixelFromDip(this,60);
            thumbAdapter=new ThumbnailAdapter(this,smallPicUrls,roomNames,width,height);
            thumbAdapter.setClickListener(new ThumbnailAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // currentIndex starts at 0, which matches the first picture loaded when
                    // nothing is selected, so tapping the shown thumbnail does not reload it.
                    if(currentIndex!=position){
                        loadImage(bigPicUrls.get(position));
                        CtripActionLogUtil.logCode("c_VR_thumb");
                    }
                    currentIndex=position;
                    firstVisible=layoutManager.findFirstVisibleItemPosition();
                    lastVisible=layoutManager.findLastVisibleItemPosition();
                    // Child views are counted from the first visible item. The second child is the
                    // one mirrored around the middle of the visible range, and the scroll is half
                    // the gap between the two. Example: first 0, last 4, tap 4 scrolls by (left of
                    // child 4 − left of child 0)/2, bringing it toward the middle; tapping 2
                    // compares child 2 with itself and scrolls 0.
                    int farleft=thumbList.getChildAt(position-firstVisible).getLeft();
                    int endleft=thumbList.getChildAt(lastVisible-position).getLeft();
                    int top=thumbList.getChildAt(position-firstVisible).getTop();
                    int end=thumbList.getChildAt(lastVisible-position).getTop();
                    thumbList.smoothScrollBy((farleft-endleft)/2,(top-end)/2);
                }
            });
            
            // The posted runnable runs after this method returns, so the adapter is already
            // attached when it restores the scroll to the selected row.
            thumbList.post(new Runnable() {
                @Override
                public void run() {
                    if(selectedIndex>=0&&selectedIndex<=smallPicUrls.size()){
                        thumbList.scrollToPosition(selectedIndex);
                    }
                }
            });
            
            thumbList.setAdapter(thumbAdapter);
            thumbAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Adapter position of the panorama being shown; compared on each thumbnail tap.
     */
    int currentIndex=0;
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.vr_back){
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stores the intent, so later getIntent calls, such as in onConfigurationChanged,
        // read its lists; nothing is reloaded here.
        setIntent(intent);
    }

    private void loadInitialImage(Intent intent){
        panoOptions.inputType= VrPanoramaView.Options.TYPE_MONO;

        // Reopens the thumbnail chosen last, or the first picture when none is.
        if(selectedIndex!=-1){
            loadImage(bigPicUrls.get(selectedIndex));
        }else{
            loadImage(bigPicUrls.get(0));
        }
    }
    
    public void loadImage(String urlString){
        currentUri=Uri.parse(urlString);
        if(loadTask!=null){
            // AsyncTask.cancel keeps the old task's onPostExecute from running, so a slower
            // earlier load cannot replace a newer picture.
            loadTask.cancel(true);
        }
        loadTask=new ImageLoadTask();
        loadTask.execute(Pair.create(currentUri,panoOptions));
    }

    @Override
    protected void onResume() {
        panoView.resumeRendering();
        super.onResume();
    }

    @Override
    protected void onPause() {
        panoView.pauseRendering();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also cancels a pending load so its result is not delivered to a shut-down view.
        panoView.shutdown();
        if(loadTask!=null){
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout for the new orientation, then repeats the load and strip setup in
        // the same order as onCreate.
        setupViews();
        loadInitialImage(getIntent());
        setupThumbnails(listHidden);
    }

    public boolean isPortrait(){
        // Any orientation other than landscape, including undefined, counts as portrait.
        boolean flag=true;
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            flag=false;
        }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            flag=true;
        }
        return flag;
    }
    
    /**
     * Success and error both hide the progress overlay. A tap on the panorama slides the strip out
     * or in when there is one: down and up in portrait, right and left in landscape.
     */
    private class PanoListener extends VrPanoramaEventListener{
        @Override
        public void onLoadSuccess() {
            panoLoaded=true;
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onLoadError(String errorMessage) {
            panoLoaded=false;
            Toast.makeText(getApplicationContext(),"error load pano",Toast.LENGTH_SHORT).show();
            progressLayout.setVisibility(View.GONE);
        }

        @Override
        public void onClick() {
            super.onClick();
            if(!listHidden){
                Animation animation;
                if(listShown){
                    if(isPortrait()){
                        animation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.vr_list_down);
                    }else{
                        animation=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.vr_list_right);
                    }
                    listContainer.startAnimation(animation);
                    listContainer.setVisibility(View.GONE);
                    listShown=false;
                }else{
                    if(isPortrait()){
                        animation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.vr_list_up);
                    }else{
                        animation=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.vr_list_left);
                    }
                    listContainer.startAnimation(animation);
                    listContainer.setVisibility(View.VISIBLE);
                    listShown=true;
                }
            }
        }
    }

    class ImageLoadTask extends AsyncTask<Pair<Uri,VrPanoramaView.Options>,Void,Boolean>{
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask orders.
         */
        Bitmap bitmap=null;
        @Override
        protected Boolean doInBackground(Pair<Uri, VrPanoramaView.Options>... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showPanorama(success);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        protected Boolean loadBitmap(Pair<Uri,VrPanoramaView.Options>... fileInfos) {
            // With no URI to load, a bitmap bundled in the assets is decoded instead.
            if(fileInfos==null||fileInfos.length<1||fileInfos[0]==null||fileInfos[0].first==null){
                AssetManager assetManager=getAssets();
                try{
                    InputStream is= assetManager.open("vr_image_test.jpg");
                    bitmap=BitmapFactory.decodeStream(is);
                }catch (IOException e){
                    return false;
                }
                return true;
            }
            // Blocking load on the worker thread; a null bitmap makes the task report failure.
            bitmap= ImageLoader.getInstance().loadImageSync(fileInfos[0].first.toString());
            return bitmap!=null;
        }

        protected void updateProgress(Void... values) {
            super.onProgressUpdate(values);
        }

        protected void showPanorama(Boolean success) {
            super.onPostExecute(success);
            // A failed load keeps the picture on screen and is reported as the view reports one.
            if(!success){
                new PanoListener().onLoadError("no bitmap");
                return;
            }
            // Turns off the view's own fullscreen, info, stereo and transition controls, and lets
            // touch pan the panorama.
            panoView.setFullscreenButtonEnabled(false);
            panoView.setInfoButtonEnabled(false);
            panoView.setStereoModeButtonEnabled(false);
            panoView.setTouchTrackingEnabled(true);
            panoView.setTransitionViewEnabled(false);
            panoView.loadImageFromBitmap(bitmap,panoOptions);
        }
    }

    class ScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Gives every item the same left and top gap. One of them is 0: landscape gets a 10 dp top gap
     * only, portrait a 10 dp left gap only.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration{
        private int topOffset;
        private int leftOffset;
        public SpacingDecoration(int topOffset,int leftOffset){
            this.topOffset=topOffset;
            this.leftOffset=leftOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {

            outRect.left=leftOffset;
            outRect.top=topOffset;
        }
    }

    @Override
    public String generatePageCode() {
        // Fixed page code returned to the base activity.
        return "VR_view_module";
    }
}
