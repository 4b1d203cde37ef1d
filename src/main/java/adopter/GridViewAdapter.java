/*
 * Grid adapter that shows each face from a drawable array as a 200x200 thumbnail with check and
 * favourite marks, and passes touches to the BundleBuysScreen activity. getView reuses cells
 * through a GridViewHolder stored as the view's tag. It sets the check mark from the cursor row at
 * the same position or from TrickAndTreatScreen's purchased list, then attaches a touch listener.
 * That listener feeds touches to a GestureDetector whose callbacks read the shared pos field: a
 * single tap calls selectOperation and a double tap calls showImage for the last touched position.
 */
package adopter;

import VOS.GridViewHolder;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvolix.R;
import com.pelvolix.activities.BundleBuysScreen;
import com.pelvolix.activities.TrickAndTreatScreen;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter{

	private static final String TAG="GridViewAdapter";
	private Context context = null;
	private TypedArray drawablesArray	=	null;
	private Cursor cursor	=	null;

	private GestureDetector gestureDetector	=	null;
	private static GridViewHolder gridViewHolder	=	null;
	
	
	private ArrayList<Integer> favFacesIds	=	null;
	
	/**
	 * Position of the cell touched last; it is set just before the event reaches the gesture
	 * detector, because the gesture callbacks receive no position of their own.
	 */
	private int pos;

	
	/**	This class is used to detect touch behavior of view
	 * */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector keep receiving the rest of the touch
			// sequence, so taps can be recognised.
			return true;
		}
		
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
                bundleBuysScreen.selectOperation(pos);
                Log.d("Single Tap", "Tapped at:"+pos);
                return super.onSingleTapConfirmed(e);
        }
        
        @Override
        public boolean  onDoubleTap(MotionEvent e) {
        	bundleBuysScreen.showImage(pos);
                return true;
        }
	}
	
	BundleBuysScreen bundleBuysScreen=null;
	public GridViewAdapter(Context context, TypedArray resourceIds,Cursor cursor,ArrayList<Integer> favFacesIds, BundleBuysScreen activity) 
			{
				this.context		=	context;
				this.drawablesArray	=	resourceIds;
				this.cursor			=	cursor;
				bundleBuysScreen	=	activity;
				this.favFacesIds	=	favFacesIds;
				gestureDetector = new GestureDetector(context, new GestureListener());	//for gesture detection

			}
	
	/**
	 * This constructor leaves cursor, activity and gestureDetector null, so cells show only images
	 * and purchased marks, and touches are not consumed.
	 */
	public GridViewAdapter(Context context, TypedArray resourceIds) 
	{
		this.context		=	context;
		this.drawablesArray	=	resourceIds;
	}

	@Override
	public int getCount() {
		return drawablesArray.length();
	}

	@Override
	public Object getItem(int position) {
		return drawablesArray.getDrawable(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView==null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_for_gridview_frame, null);
			gridViewHolder	=	new GridViewHolder(convertView);
			
			gridViewHolder.ivIcon=(ImageView)convertView.findViewById(R.id.view_for_gridview_image_view);
			gridViewHolder.ivCheckMark=(ImageView)convertView.findViewById(R.id.view_for_gridview_imgvw_check_mark);
			gridViewHolder.ivFavMark=(ImageView)convertView.findViewById(R.id.view_for_gridview_imgvw_check_fav);
			
			convertView.setTag(gridViewHolder);
			}
		else
			{
				gridViewHolder	=	(GridViewHolder)convertView.getTag();
			}
	
		// Every cell reloads its image because a reused view may still hold the picture of another
		// position.
		Picasso.with(context).load(drawablesArray.getResourceId(position, 0)).resize(200,200).into(gridViewHolder.ivIcon);

		if (cursor!=null) 
			{
				cursor.moveToPosition(position);
				int isSelected=	cursor.getInt(cursor.getColumnIndex("is_selected"));
				int isPurchased	=	cursor.getInt(cursor.getColumnIndex("is_purchased"));
				if (isSelected==1 || isPurchased==1) 
					{
						gridViewHolder.ivCheckMark.setVisibility(View.VISIBLE);
					}
				else
					gridViewHolder.ivCheckMark.setVisibility(View.INVISIBLE);
	
				//set fav icon
				if(favFacesIds.contains(position))
					gridViewHolder.ivFavMark.setVisibility(View.VISIBLE);
				else
					gridViewHolder.ivFavMark.setVisibility(View.INVISIBLE);
			}
		// END of check mark
		
		if (isPurchased(position)) 
			{
				gridViewHolder.ivCheckMark.setVisibility(View.VISIBLE);
			}
		
		convertView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	                boolean ret = false;
	                if (gestureDetector != null) 
	                	{
	                		// Positions 0 and 50, and purchased faces, only show a toast and never
	                		// reach the detector; touching position 50, for example, never calls
	                		// selectOperation or showImage.
	                		if (position==0 || position==50) 
	                			{
								Toast.makeText(context, "Item FREE on download..!", Toast.LENGTH_LONG).show();
	                			
	                			}
							else if (isPurchased(position)) 
									{
										Toast.makeText(context, "The item is already purchased..!", Toast.LENGTH_LONG).show();
									}
							else
								{
									GridViewAdapter.this.pos	=	position;
									ret					=	gestureDetector.onTouchEvent(event);
								}

						}
	                // False for blocked positions means the view does not consume the touch
	                // sequence.
	                return ret;
	        }
		});
		
		return convertView;
	}
	
	/**	This method check if the particular face is already purchased
	 * 
	 * @param position	:	Position of ImageView clicked
	 * @return	: boolean true if purchased otherwise false
	 */
	private boolean isPurchased(int position)
			{
				// Matching is by resource entry name, so the purchased list must hold drawable
				// names rather than numeric ids.
				int id	=	drawablesArray.getResourceId(position, -1);
				ArrayList<String> alPurchased	=	TrickAndTreatScreen.getPurchasedList();
				String drawableIdName			=	drawablesArray.getResources().getResourceEntryName(id);
				return	alPurchased.contains(drawableIdName);
			}


	// Replaces the cursor used to show/hide the check mark icons
	public void updateCursor(Cursor cursor) 
		{
			this.cursor	=	cursor;
		}
}
