/*
 * Holds the three image views of one grid cell, looked up once from the inflated cell layout so a
 * reused cell can be filled without searching again.
 */
package VOS;

import android.view.View;
import android.widget.ImageView;

import com.pelvolix.R;

public class GridViewHolder {

	public ImageView ivIcon=null;
	public ImageView ivCheckMark=null;
	public ImageView ivFavMark=null;
	
	public GridViewHolder(View base) {
		ivIcon	=	(ImageView)base.findViewById(R.id.view_for_gridview_image_view);
		ivCheckMark = (ImageView)base.findViewById(R.id.view_for_gridview_imgvw_check_mark);
		ivFavMark   = (ImageView)base.findViewById(R.id.view_for_gridview_imgvw_check_fav);
	}
}
