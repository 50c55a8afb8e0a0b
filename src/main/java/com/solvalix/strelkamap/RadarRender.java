/*
 * Draws each radar overlay item on the map canvas after the base class draw. A type "950" item
 * becomes a translucent square with its direction value written inside, sized from two corner
 * points given to the constructor. Any other item becomes a ring, or a circle with one or two
 * wedges rotated to its direction. The font size for squares is found once and kept in fs for all
 * later items.
 */
package com.solvalix.strelkamap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class RadarRender extends OverlayIRender {

	Overlay mOverlay;
	Paint tPaint;
	Paint gpPaint;
	Paint txtPaint;
	float HalfRectH=100;
	float HalfRectW=100;
	float fs;
	boolean isfs;
	
	static float PAD_RECTS=4f;//расстояние между прямоугольниками
	static int NUM_RECTS=8;//количество последних квадратов
	
	
	
	public RadarRender(Overlay overlay,GeoPoint lefttop,GeoPoint rightbottom) 
	{
		mOverlay=overlay;
		fs=70f;
		isfs=false;
		
		tPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setStyle(Paint.Style.STROKE);
		tPaint.setAntiAlias(true);		
		
		gpPaint=new Paint();
		gpPaint.setStyle(Paint.Style.FILL);
		gpPaint.setAntiAlias(true);
		
		
		txtPaint=new Paint();
		txtPaint.setStyle(Paint.Style.FILL);
		txtPaint.setAntiAlias(true);
		
		
		
		// The screen span between the corners is split into NUM_RECTS squares per side; e.g. an
		// 800 px span gives 800/16-4 = 46, a 92 px square with 4 px spare on each side. If either
		// corner has no screen point, the 100 px defaults stay.
		ScreenPoint lt= mOverlay.getMapController().getScreenPoint(lefttop);
		ScreenPoint rb= mOverlay.getMapController().getScreenPoint(rightbottom);
		if(lt!=null && rb!=null)
		{
			float dw=Math.abs(rb.getX()-lt.getX());
			float dh=Math.abs(rb.getY()-lt.getY());
			
			HalfRectW=dw/(NUM_RECTS*2)-PAD_RECTS;
			HalfRectH=dh/(NUM_RECTS*2)-PAD_RECTS;
		}

	}
	
	
	
	
	
	@Override
	public void draw(Canvas canvas, OverlayItem item)
	{
		
		super.draw(canvas, item);
		RadarOverlayItem roi=null;
		try
		{
			 // An item of another class throws ClassCastException, which is logged; roi stays null
			 // and only the base drawing is done.
			 roi =(RadarOverlayItem) item;
		}
		catch(Exception e)
		{
			myLog.elog(e);
		}
		
		if(roi!=null )
		{
			 // lr is the stroke colour and fr the translucent fill: blue by default, grey for
			 // uptype 1, orange for 2, green for 3, and for type "950" a fainter blue over all of
			 // these.
			 int lr=Color.argb(135, 0, 50, 255);
			 int fr= Color.argb(70, 0, 50, 255);
			 if(roi.r.uptype==1)
			 {
				 lr= Color.argb(135, 50, 50,50);
				 fr= Color.argb(70, 50,50,50);
			 }
			 if(roi.r.uptype==2)
			 {
				 lr= Color.argb(135, 255, 160,0);
				 fr= Color.argb(70, 255,160,0);
			 }
			 if(roi.r.uptype==3)
			 {
				 lr= Color.argb(135, 50,200,50);
				 fr= Color.argb(70, 50,200,50);
			 }
			 if(roi.r.type.equals("950"))
			 {
					lr= Color.argb(70, 0, 50, 255);
					fr= Color.argb(35, 0, 50, 255);
				 txtPaint.setColor(Color.argb(155, 0, 50, 255));
			 }
			 tPaint.setColor(lr);
			 gpPaint.setColor(fr);
			 ScreenPoint p1=mOverlay.getMapController().getScreenPoint(roi.getGeoPoint());
			 
			float x= p1.getX();
			float y= p1.getY();
			Radar r=roi.r;

			 if(roi.r.type.equals("950"))//multi
			 {
				 tPaint.setStrokeWidth(4);
				 
				 ScreenPoint bp=new ScreenPoint(x-HalfRectW,y-HalfRectH);
				 ScreenPoint ep=new ScreenPoint(x+HalfRectW,y+HalfRectH);
				 float bx=bp.getX();
				 float by=bp.getY();
				 float ex=ep.getX();
				 float ey=ep.getY();
				 // The half sizes go negative when the span is under 64 px, so the corners are
				 // swapped to keep bx below ex and by below ey.
				 if(bx>ex)
				 {
					 float t0=bx;
					 bx=ex;
					 ex=t0;
				 }
				 if(by>ey)
				 {
					 float t0=by;
					 by=ey;
					 ey=t0;
				 }
				 
				 float dx=ex-bx;
				 float dy=ey-by;
		
				 RectF rect=new RectF(bx,by,ex,ey);
				 
				 
				  
				   canvas.drawRoundRect(rect, 1,1,tPaint);
				   canvas.drawRoundRect(rect, 1,1,gpPaint);
				   Rect tRect=new Rect();
				   // Shrinks the size from 70 one step at a time until "9999" fits inside the
				   // square; this runs only for the first square, as all squares share one size.
				   if(!isfs)
				   {
					    txtPaint.setTextSize(fs);
					    txtPaint.getTextBounds("9999", 0, 4, tRect);
					    
					   
					   while(tRect.width()>=dx ||  tRect.height()>=dy)
					   {
						   fs--;
						   txtPaint.setTextSize(fs);
						   txtPaint.getTextBounds("9999", 0, 4, tRect);
						    	 
					   }
					   isfs=true;
				   }
				   
				   String  sc=""+r.direction;
				
				   txtPaint.setTextSize(fs);
				   txtPaint.getTextBounds(sc, 0, sc.length(), tRect);
					   canvas.drawText(sc, bx+(dx-tRect.width())/2, ey-(dy-tRect.height())/2, txtPaint);

			 }
			 else//stationar
			 {	
				 // Shape size is the larger side of the icon bounds, 20 if that is 0, times 1.5.
				 // E.g. 24 px gives l 36, inner radius ls 16, wedge half-heights cw 7 and cws 3,
				 // stroke 1.
				 Rect rc=roi.getRectBounds();
				 int l=0;
				 if (rc.width() > rc.height()) 
				 	l= rc.width();
				 else
					 l= rc.height();        
				 if(l<1) l=20;
				 l = (int) (l*1.5);
			        int ls=(int)(l*0.45);
			       	int cw=l/(6-1);
			       	int cws=ls/(6-1);
			       	int sw=l/25;if(sw<1)sw=1;
			       	int sws=sw-1;if(sws<1)sws=1;
			        tPaint.setStrokeWidth(sw);
			        Path tPath1=new Path();
			        Path tPath2=new Path(); 	 
			        // Two circles with even-odd fill paint only the ring between them.
			        if(r.dirtype==0||roi.r.uptype==2)
			        {
			        	tPath1.addCircle(x,y,ls,Path.Direction.CW);
			        	tPath1.addCircle(x,y,l*0.8f,Path.Direction.CW);
			        }
			        else 
			        {
			        	tPath2.addCircle(x,y,ls,Path.Direction.CW);
			        	
		   		        tPath1.moveTo(x-ls, y+cws);
		   		        tPath1.lineTo(x-l, y+cw);
		   		        tPath1.lineTo(x-l, y-cw);
		   		        tPath1.lineTo(x-ls, y-cws);
			   		     
		   		     
			        	if(r.dirtype==2)
			        	{
			        		tPath1.moveTo(x+ls, y+cws);
			        		tPath1.lineTo(x+l, y+cw);
			        		tPath1.lineTo(x+l, y-cw);
			        		tPath1.lineTo(x+ls, y-cws);	
			        	}
			        }
			        
			        tPath1.setFillType(Path.FillType.EVEN_ODD);
			        canvas.save(Canvas.MATRIX_SAVE_FLAG);
		        	// The wedges are built pointing to the left, so direction 90 leaves them as
		        	// built; save and restore keep the rotation to this item alone.
		        	canvas.rotate(r.direction - 90, x, y);
			        
			        canvas.drawPath(tPath1, tPaint);
			        tPaint.setStrokeWidth(sws);
			        canvas.drawPath(tPath2, tPaint);	
			        canvas.drawPath(tPath1, gpPaint);
			        canvas.restore();
			 }     
		}
	}
}
