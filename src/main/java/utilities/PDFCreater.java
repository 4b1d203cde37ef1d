/*
 * Writes a two-page A4 PDF named Image.pdf into docPath, with one centred image on each page. The
 * first page holds imagePath[0] and the second imagePath[2], so the array needs at least three
 * entries. Any failure is printed and no exception reaches the caller.
 */
package utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

public class PDFCreater {
	
	private static final String TAG = PDFCreater.class.getSimpleName();
	
	public PDFCreater(String docPath,String [] imagePath,Activity activity) {
		
		// Margins are zero except a 200-point top margin, which pushes the first image down the
		// page.
		Document document = new Document(PageSize.A4,0,0,200, 0);
		
		document.setPageCount(2);
		
		try (FileOutputStream out = new FileOutputStream(docPath+"/Image.pdf")) {
			
		    // The writer must be attached before open so the content added afterwards reaches the
		    // file.
		    PdfWriter.getInstance(document, out);
		    document.open();
		    
		    
		    Image image = Image.getInstance(imagePath[0]);
		    // A4 is 595 points wide, so the first image fits within about 340 points of width; the
		    // second, at width minus 60, within about 535.
		    image.scaleToFit(document.getPageSize().getWidth()-255, document.getPageSize().getHeight());
		    
		    image.setAlignment(Image.ALIGN_CENTER);
		    document.add(image);
		    
		    // Starts the second page, so the next image never shares a page with the first.
		    document.newPage();  
		    
		    image = Image.getInstance(imagePath[2]);
		    image.setAlignment(Image.ALIGN_CENTER);
		    image.scaleToFit(document.getPageSize().getWidth()-60, document.getPageSize().getHeight());
		    document.add(image);
		    
		    
		    
		    document.close();
		}catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	
	private void setToFitPage(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch (metrics.densityDpi) {
		
		default:
			break;
		}
		
	}
	
	
}
