/*
 * Fills a list whose rows each show five image cells taken from one entry, with a different row
 * layout for even and odd positions, and opens a detail screen when a cell is tapped. getView
 * inflates a row or reuses a recycled one, keeps the row's image views in a holder stored as the
 * row's tag, and wipes recycled cells through clear(). It then binds up to five images from the
 * entry's list and attaches the one shared click listener. That listener reads the URL held in the
 * tapped cell's tag, so each cell gets its tag set whenever it gets the listener.
 */
package com.zalvoro.hjygame.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvoro.hjygame.R;
import com.zalvoro.hjygame.detail.DetailMTActivity;
import com.zalvoro.hjygame.entity.game_xy_entity;
import com.zalvoro.hjygame.entity.game_xy_entity_adv;
import com.zalvoro.hjygame.tool.ImageShower;

import java.util.ArrayList;

public class AppMTListViewAdapter extends BaseAdapter {
	/**
	 * Held by reference; each entry's getAdvImageList() supplies the images for one row.
	 */
	private ArrayList<game_xy_entity> mListItems;
	/**
	 * Overwritten on every getView call for a TYPE1 row and only meaningful during that call.
	 */
	private ViewHolder holder;
	/**
	 * Same as holder, for TYPE2 rows.
	 */
	private ViewHolder2 holder2;
	private Activity context;
	/**
	 * Built once in the constructor and reused for every click.
	 */
	private Intent detailIntent;
	
	/**
	 * getItemViewType returns TYPE1 for even positions and TYPE2 for odd ones.
	 */
	private static final int TYPE1 = 1;
	private static final int TYPE2 = 2;
	
	private OnClickListener buttonListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Carries only the tapped cell's URL, read from the tag getView set. clear() removes
			// the listener along with the tag, so a cell whose tag is null receives no clicks
			// here.
			ArrayList<String> stringList = new ArrayList<String>();
			stringList.add(v.getTag().toString());
			// The shared Intent is reused, so this replaces the list put by the previous click.
			detailIntent.putStringArrayListExtra("ListString", stringList);
			context.startActivity(detailIntent);
		}
		
	};

	
	/**
	 * Clears the global ImageLoader memory cache before the list is shown, and points the detail
	 * Intent at DetailMTActivity.
	 */
	public AppMTListViewAdapter(ArrayList<game_xy_entity> in_mListItems,Activity in_context,ImageLoader in_mImageLoader)
	{
		ImageLoader.getInstance().clearMemoryCache();
		this.mListItems = in_mListItems;
		this.context = in_context;
		detailIntent = new Intent();
		detailIntent.setClass(context, DetailMTActivity.class);
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mListItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, not a value from the entry.
		return index;
	}
	
	
	@Override
	public int getItemViewType(int position) {
		// Position 0 gives 1 % 2 == 1, so TYPE1; position 1 gives 2 % 2 == 0, so TYPE2.
		if((position+1)%2==1)
			return TYPE1;
		else
			return TYPE2;
	}

	@Override
	public int getViewTypeCount() {
		// Android requires every value getItemViewType returns to be below this count; the values
		// used are 1 and 2.
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		 int type=getItemViewType(position);  
		 View view=convertView;
		 // A new row inflates the layout for its type, looks up its five cells once, and stores
		 // the holder as the tag so a recycled row can skip findViewById.
		 if(view==null){
			 switch(type){  
		                case TYPE1:					
		                	view=LayoutInflater.from(context).inflate(R.layout.app_mt_cell1,
		    						null);
		                	holder = new ViewHolder();
		    				holder.iv1 = (ImageView) view.findViewById(R.id.app_mt1_img1);
		    				holder.iv2 = (ImageView) view.findViewById(R.id.app_mt1_img2);
		    				holder.iv3 = (ImageView) view.findViewById(R.id.app_mt1_img3);
		    				holder.iv4 = (ImageView) view.findViewById(R.id.app_mt1_img4);
		    				holder.iv5 = (ImageView) view.findViewById(R.id.app_mt1_img5);		    				
		    				view.setTag(holder);
		                    break;  
		                case TYPE2:  
		                	view=LayoutInflater.from(context).inflate(R.layout.app_mt_cell2,
		    						null);
		                	holder2 = new ViewHolder2();
		    				holder2.iv1 = (ImageView) view.findViewById(R.id.app_mt2_img1);
		    				holder2.iv2 = (ImageView) view.findViewById(R.id.app_mt2_img2);
		    				holder2.iv3 = (ImageView) view.findViewById(R.id.app_mt2_img3);
		    				holder2.iv4 = (ImageView) view.findViewById(R.id.app_mt2_img4);
		    				holder2.iv5 = (ImageView) view.findViewById(R.id.app_mt2_img5);		    				
		    				view.setTag(holder2);
		                    break;                  
		            } 
		 }
		 else{
			 // ListView hands back only a convertView of the same view type, so the tag cast
			 // matches the layout.
			 if(type==TYPE1){
				 holder = (ViewHolder) view.getTag();
				 // Every cell goes back to the standing placeholder background before the new
				 // entry is bound.
				 holder.iv1.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder.iv2.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder.iv3.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder.iv4.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder.iv5.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 clear(holder.iv1, holder.iv2, holder.iv3, holder.iv4, holder.iv5);
			 }
			 else{
				 holder2 = (ViewHolder2) view.getTag();
				 holder2.iv1.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder2.iv2.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder2.iv3.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder2.iv4.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 holder2.iv5.setBackgroundResource(R.drawable.img_loading_rotate_stand);
				 clear(holder2.iv1, holder2.iv2, holder2.iv3, holder2.iv4, holder2.iv5);
			 }	
		 }
		 
		 // Only entries 0 to 4 are bound; any further entries hit the default case. When the list
		 // is shorter than five, the remaining cells stay as clear() left a recycled row.
		 if(type==TYPE2){
			 ArrayList<game_xy_entity_adv> game_xy_entity_advs= new ArrayList<game_xy_entity_adv>();
			   // getAdvImageList() must return a non-null list, because size() is called on it
			   // next.
			   game_xy_entity_advs= mListItems.get(position).getAdvImageList();
				// Index i fills cell i + 1: index 0 goes to iv1, index 4 goes to iv5.
				for (int i = 0; i < game_xy_entity_advs.size(); i++) {
					switch (i) {
					case 0:
					   holder2.iv1.setTag(game_xy_entity_advs.get(i).getLogoURL());
					   // The standing placeholder is set first, then ImageShower.displayImage gets
					   // the URL, the rotating placeholder and 480 and 800.
					   holder2.iv1.setImageResource(R.drawable.img_loading_rotate_stand);
					   ImageShower.displayImage(context, holder2.iv1, game_xy_entity_advs.get(0).getLogoURL(),R.drawable.img_loading_rotate,480,800);
					   // The tag set above holds the URL this listener sends to the detail screen.
					   holder2.iv1.setOnClickListener(buttonListener);
					  break;
					case 1:
						holder2.iv2.setImageResource(R.drawable.img_loading_rotate_stand);
						ImageShower.displayImage(context, holder2.iv2, game_xy_entity_advs.get(1).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder2.iv2.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder2.iv2.setOnClickListener(buttonListener);
						break;
					case 2:
						holder2.iv3.setImageResource(R.drawable.img_loading_rotate_stand);
						ImageShower.displayImage(context, holder2.iv3, game_xy_entity_advs.get(2).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder2.iv3.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder2.iv3.setOnClickListener(buttonListener);
						break;
					case 3:
						holder2.iv4.setImageResource(R.drawable.img_loading_rotate_stand);
						ImageShower.displayImage(context, holder2.iv4, game_xy_entity_advs.get(3).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder2.iv4.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder2.iv4.setOnClickListener(buttonListener);
						break;
					case 4:
						holder2.iv5.setImageResource(R.drawable.img_loading_rotate_stand);
						ImageShower.displayImage(context, holder2.iv5, game_xy_entity_advs.get(4).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder2.iv5.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder2.iv5.setOnClickListener(buttonListener);
						break;
					default:
					    break;
					}
					

				}
		 }
		 else{
			 ArrayList<game_xy_entity_adv> game_xy_entity_advs= new ArrayList<game_xy_entity_adv>();
			   // TYPE1 rows bind the same way as TYPE2, through holder and the cell1 layout.
			   game_xy_entity_advs= mListItems.get(position).getAdvImageList();			   
				for (int i = 0; i < game_xy_entity_advs.size(); i++) {
					switch (i) {
					case 0:
                        holder.iv1.setImageResource(R.drawable.img_loading_rotate_stand);						
						// Same binding as the TYPE2 cells: placeholder, image load, then URL tag
						// and listener.
						ImageShower.displayImage(context, holder.iv1, game_xy_entity_advs.get(0).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder.iv1.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder.iv1.setOnClickListener(buttonListener);
						break;
					case 1:
                        holder.iv2.setImageResource(R.drawable.img_loading_rotate_stand);						
						ImageShower.displayImage(context, holder.iv2, game_xy_entity_advs.get(1).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder.iv2.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder.iv2.setOnClickListener(buttonListener);
						break;
					case 2:   
                        holder.iv3.setImageResource(R.drawable.img_loading_rotate_stand);						
						ImageShower.displayImage(context, holder.iv3, game_xy_entity_advs.get(2).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder.iv3.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder.iv3.setOnClickListener(buttonListener);
						break;
					case 3:
                        holder.iv4.setImageResource(R.drawable.img_loading_rotate_stand);						
						ImageShower.displayImage(context, holder.iv4, game_xy_entity_advs.get(3).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder.iv4.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder.iv4.setOnClickListener(buttonListener);
						break;
					case 4:
                        holder.iv5.setImageResource(R.drawable.img_loading_rotate_stand);						
						ImageShower.displayImage(context, holder.iv5, game_xy_entity_advs.get(4).getLogoURL(),R.drawable.img_loading_rotate,480,800);
						holder.iv5.setTag(game_xy_entity_advs.get(i).getLogoURL());
						holder.iv5.setOnClickListener(buttonListener);
						break;
					default:
					    break;
					}
				}			 
		 }
					
		
		return view;
	}

	
	/** A recycled row's cells show and open nothing of the row they showed before. */
	private static void clear(ImageView... cells) {
		// Emptying the image, tag and listener together keeps a recycled cell from showing or
		// opening the previous row's image.
		for (ImageView iv : cells) {
			iv.setImageDrawable(null);
			iv.setTag(null);
			iv.setOnClickListener(null);
		}
	}

	/**
	 * Caches the five image views of the app_mt_cell1 layout.
	 */
	static class ViewHolder {
		public ImageView       iv1;
		public ImageView       iv2;
		public ImageView       iv3;
		public ImageView       iv4;
		public ImageView       iv5;
	}
	
	/**
	 * Caches the five image views of the app_mt_cell2 layout.
	 */
	static class ViewHolder2 {
		public ImageView       iv1;
		public ImageView       iv2;
		public ImageView       iv3;
		public ImageView       iv4;
		public ImageView       iv5;
	}
}
