/*
 * Feeds a RecyclerView with panorama thumbnails. Each row is inflated at a fixed pixel size and
 * shows its image through ImageLoaderHelper. It also shows a room name, with full-width characters
 * turned half-width and spaces added around parentheses, and a mask when the row is selected. The
 * selected row is not stored here but read from the static CtripVRActivity.selectedIndex. A click
 * updates that index after calling the ItemClickListener, then rebinds every row so the highlight
 * moves.
 */
package ctrip.android.vr.thumbnail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.ar.R;
import ctrip.android.vr.ui.CtripVRActivity;
import ctrip.business.pic.support.ImageLoaderHelper;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder>{

    /**
     * The row count follows this list only; roomNames may be null or shorter, and such rows get an
     * empty name.
     */
    private List<String> thumbUrls;
    private List<String> roomNames;
    private int itemHeight;
    private int itemWidth;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;


    public ThumbnailAdapter(Context context, List<String> urls, List<String> names,int width,int height){
        inflater=LayoutInflater.from(context);
        this.thumbUrls=urls;
        roomNames=names;
        this.itemHeight=height;
        this.itemWidth=width;
    }

    @Override
    public int getItemCount() {
        return thumbUrls!=null?thumbUrls.size():0;
    }

    public ThumbnailHolder createHolder(ViewGroup parent,int viewType){
        View view=inflater.inflate(R.layout.vr_item_view,parent,false);
        ThumbnailHolder holder=new ThumbnailHolder(view);
        
        holder.thumbImage=view.findViewById(R.id.vr_shrink_pic);
        holder.nameText=view.findViewById(R.id.vr_room_name);
        holder.maskView=view.findViewById(R.id.vr_touch_bg);
        
        // Inflating against parent with attachToRoot false gives the view layout params from
        // parent, so they exist here and can be resized in place.
        view.getLayoutParams().width=itemWidth;
        view.getLayoutParams().height=itemHeight;
        return  holder;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public void bindHolder(final ThumbnailHolder holder,final int position){
        if(thumbUrls!=null){

            // -1 means nothing has been chosen yet, so row 0 is highlighted, matching the first
            // picture the activity loads in that case.
            if(CtripVRActivity.selectedIndex==-1&&position==0){
                holder.itemView.setSelected(true);
            }else{
                holder.itemView.setSelected(CtripVRActivity.selectedIndex==position);
            }
            
            if(holder.itemView.isSelected()){
                holder.maskView.setVisibility(View.VISIBLE);
            }else{
                holder.maskView.setVisibility(View.GONE);
            }
            
            ImageLoaderHelper.displayImage(thumbUrls.get(position),holder.thumbImage);
            // A name is set only when roomNames has an entry at this position; else it is cleared.
            if(roomNames!=null && roomNames.size()>0 && position<roomNames.size()){
                String name=toHalfWidth(roomNames.get(position).trim());
                // Example: "Room(A)B" gets a space at 4, giving "Room (A)B", then one after ")",
                // giving "Room (A) B".
                StringBuffer sb = new StringBuffer(name);
                int index1=sb.indexOf("(");
                int index2=sb.indexOf(")");
                if(index1>=0){
                    sb.insert(index1," ");
                    if(index2>=0){
                        // The first insert moved ")" from index2 to index2+1, so index2+2 is the
                        // slot just after it.
                        sb.insert(index2+2," ");
                    }
                }
                holder.nameText.setText(sb.toString());
            }else{
                holder.nameText.setText("");
            }
            // The handler is attached only if a listener was set before this bind, so
            // setClickListener has to come before the adapter is attached.
            if(clickListener!=null){
                holder.thumbImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onItemClick(holder.thumbImage,position);
                        // The listener runs first and so still sees the old selectedIndex;
                        // notifyDataSetChanged then rebinds all rows so the mask moves to this
                        // one.
                        CtripVRActivity.selectedIndex=position;
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
    
    /**
     * 全角字符转换为半角字符
     */
    public static String toHalfWidth(String QJstr)  
    {  
        // Characters between U+FF01 and U+FF5E sit exactly 65248 above their ASCII forms; for
        // example full-width 'Ａ' (U+FF21) minus 65248 gives 'A' (U+0041).
        char[] chars = QJstr.toCharArray();
        for (int i = 0; i < chars.length; i++)   
        {   
            // 全角空格改为普通半角空格   
            if (chars[i] == '\u3000'){   
                chars[i] = ' ';
            } else if (chars[i] > '\uff00' && chars[i] < '\uff5f'){   
                chars[i] -= 65248;
            }   
        }   
        return new String(chars);   
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder{

        ImageView thumbImage;
        TextView nameText;
        ImageView maskView;

        public ThumbnailHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener{
        void onItemClick(View view,int position);
    }

    public void setClickListener(ItemClickListener cl){
        clickListener=cl;
    }
}
