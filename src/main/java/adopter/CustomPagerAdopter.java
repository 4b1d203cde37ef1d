/*
 * Pager adapter that shows one full-size face per page from the "hundred_faces_array" drawable
 * array, with a check mark and a favourite mark over it. The number of pages comes only from the
 * drawable array. The cursor row at the same position sets the check mark from its is_selected and
 * is_purchased columns, and favFacesIds sets the favourite mark. updateCursor swaps in a new
 * cursor, which only pages built after the call will read.
 */
package adopter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvolix.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomPagerAdopter extends PagerAdapter
	{
		private static final String TAG		=	"CustomPagerAdopter";
		/**
		 * Typed array of drawable resource ids; because its length fixes the page count, cursor
		 * rows must line up with it by index.
		 */
		private TypedArray drawablesArray	=	null;
		private Context context				=	null;
		
		private LayoutInflater inflater		=	null;
		
		private	ImageView ivCheckMark		=	null;
		private	ImageView ivFavMark			=	null;
		
		private Cursor cursor				=	null;	// for dataBaseAccess
		private ArrayList<Integer> favFacesIds	=	null;
		
		public CustomPagerAdopter(Context context,Cursor cursor, ArrayList<Integer> favFacesIds) 
				{
					drawablesArray	= context.getResources().obtainTypedArray(R.array.hundred_faces_array);
					this.context	=	context;
					this.cursor		=	cursor;
					this.favFacesIds=	favFacesIds;
				}
		
		@Override
		public int getCount() {
			return drawablesArray.length();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the root view that instantiateItem returns; the cast assumes that
			// root is a RelativeLayout.
			return view ==  (RelativeLayout) object;
		
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater	=	(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout	=	inflater.inflate(R.layout.dialog_show_picture, container,false);
			
			ImageView imgDisplay	=	(ImageView)viewLayout.findViewById(R.id.dialog_show_picture_imgvw);
			ivFavMark	=	(ImageView)viewLayout.findViewById(R.id.dialog_show_picture_imgvw_fav);
			ivCheckMark	=	(ImageView)viewLayout.findViewById(R.id.dialog_show_picture_imgvw_check);
			Log.e(TAG, "Count:"+(cursor!=null ? cursor.getCount() : 0));
			// Without a cursor, both marks keep whatever visibility the layout gives them.
			if (cursor!=null) 
				{
					cursor.moveToPosition(position);
					int isSelected	=	cursor.getInt(cursor.getColumnIndex("is_selected"));
					int isPurchased	=	cursor.getInt(cursor.getColumnIndex("is_purchased"));
					if (isSelected==1 || isPurchased==1) 
						{
							ivCheckMark.setVisibility(View.VISIBLE);
							ivCheckMark.bringToFront();
						}
					else
						ivCheckMark.setVisibility(View.INVISIBLE);
		
					//set fav icon
					if(favFacesIds.contains(position))
						ivFavMark.setVisibility(View.VISIBLE);
					else
						ivFavMark.setVisibility(View.INVISIBLE);
				}
			
			Picasso.with(context).load(drawablesArray.getResourceId(position, 0)).into(imgDisplay);
			((ViewPager) container).addView(viewLayout);
			return viewLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		
		}
		
		public void updateCursor(Cursor cursor) 
			{
				this.cursor	=	cursor;
			}
	}
