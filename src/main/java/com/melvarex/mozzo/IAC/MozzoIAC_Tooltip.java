/*
 * Shows a pop-up HTML card for a page component. initSpecific reads six required string properties
 * from the "Properties" object. toFullscreen records the button that triggered the card, raises
 * the layer to 999 and calls activate. activate builds one HTML document from the title, link,
 * inner Body markup, credits and optional share icons, loads it into a web view, and wraps that
 * view in a tooltip view added to the magazine view. Both views size themselves from the same size
 * keyword, and the tooltip's layout reads sender, so toFullscreen must assign it before activate
 * runs.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Tooltip extends MozzoIAComponent
{
	/**
	 * Markup whose content between <body> and </body> is copied into the card; anything outside
	 * those tags is dropped.
	 */
	public String body;
	public String title;
	public String link;
	public String credits;
	/**
	 * One of "Small", "Medium", "Large" or "Fullscreen"; any other value gives a zero width and
	 * height in the measure and layout code below.
	 */
	public String size;
	/**
	 * True only when the "SocialNetwork" property is the exact string "true".
	 */
	public boolean shared;
	
	/**
	 * Button whose zone anchors the tooltip in layout(); only toFullscreen assigns it.
	 */
	private MozzoIAC_Button sender;
	
	public MozzoIAC_Tooltip(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException
	{
		super(context, jsonContent, mzFile, pageNum);
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		// getString throws JSONException when a key is absent, so a tooltip missing any of these
		// six properties fails construction.
		JSONObject properties = jsonContent.getJSONObject("Properties");

		body = properties.getString("Body");
		title = properties.getString("Title");
		link = properties.getString("Link");
		credits = properties.getString("Credits");
		size = properties.getString("Size");
		shared = properties.getString("SocialNetwork").equals("true");
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		
		MozzoWebView web = new MozzoWebView(context, page, this, magView)
		{
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// Width is a fraction of the page width: for a 768-wide, 1024-high page, Small
				// gives 192, Medium 256, Large 384 and Fullscreen 704. Height keeps the page
				// aspect, so Small gives 192 * 1024 / 768 = 256. Both are then scaled by the
				// view's picto ratios.
				int w = 0;
				int h = 0;
				if(size.equals("Small"))
					w = magView.mzFile.width >> 2;
				else if(size.equals("Medium"))
					w = magView.mzFile.width / 3;
				else if(size.equals("Large"))
					w = magView.mzFile.width >> 1;
				else if(size.equals("Fullscreen"))
					w = magView.mzFile.width - 64;
				
				h = w * magView.mzFile.height / magView.mzFile.width;
				int wM = MeasureSpec.makeMeasureSpec((int)(w * magView.m_wRatioForPicto), MeasureSpec.EXACTLY);
				int hM = MeasureSpec.makeMeasureSpec((int)(h * magView.m_hRatioForPicto), MeasureSpec.EXACTLY);
				super.onMeasure(wM, hM);
			}
		};
		
		web.doClipping = false;
		
		String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Untitled Document</title></head><body bgcolor=\"#ffffff\">";
		if(title != null && title.length() > 0)
		{
			// With a link, the title is wrapped in an anchor so tapping it follows the link.
			if(link != null && link.length() > 0)
				html += "<p><a href=\"" + link + "\"><font style=\"text-align:justify;font-size:18px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p></a>";
			else
				html += "<p><font style=\"text-align:justify;font-size:18px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p>";
		}
		
		// Only the text strictly between the tags is kept, and 6 is the length of "<body>";
		// without an opening tag the body adds nothing.
		int bodyPosStart = body.indexOf("<body>");
		int bodyPosEnd = body.indexOf("</body>");
		if(bodyPosStart >= 0)
		{
			String b = body.substring(bodyPosStart + 6, bodyPosEnd);
			html += b;
		}
		if(credits != null && credits.length() > 0)
			html += "<p align=\"right\"><font style=\"text-align:right;color:#656565;font-size:18px; text-decoration:none; font-family: 'Helvetica';\">" + credits + "</font></p>";
		
		// Stays null unless the facebook icon exists; its folder then becomes the base URL so the
		// bare file names in the img tags resolve.
		String baseDir = null;
		if(shared)
		{
			File facebook = MozzoFileProxy.getFile("facebook.png", mzFile.contentId);
			if(facebook != null && facebook.exists())
			{
				baseDir = facebook.getParentFile().getAbsolutePath();
				html += "<p align=\"right\"><a href=\"" + "http://www.facebook.com/share.php?u=" + link + "&title=" + title + "\">" + "<img src=\"file:"	+ facebook.getName() + "\"></a>";
			}
			File twitter = MozzoFileProxy.getFile("twitter.png", mzFile.contentId);
			if(twitter != null && twitter.exists())
				html += "<a href=\"" + "http://www.twitter.com/twit?url=" + link + "\">" + "<img src=\"file:"	+ twitter.getName() + "\"></a>";
			File mail = MozzoFileProxy.getFile("mail.png", mzFile.contentId);
			if(mail != null && mail.exists())
				html += "<a href=\"" + "mailto:?subject=" + title + "&body=" + link + "\">" + "<img src=\"file:" + mail.getName() + "\"></a>";
			html += "</p>";
		}
		html += "</body></html>";
		// 100 renders the page at 100 percent scale.
		web.setInitialScale(100);
		if(baseDir != null)
		{
			String base = "file://" + baseDir + "/";
			web.loadDataWithBaseURL(base, html, "text/html", "utf-8", "");
		}
		else
		{
			web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		
		MozzoTooltipView tooltipView = new MozzoTooltipView(context, page, this, magView, web)
		{
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				int w = 0;
				int h = 0;
				if(size.equals("Small"))
					w = magView.mzFile.width >> 2;
				else if(size.equals("Medium"))
					w = magView.mzFile.width / 3;
				else if(size.equals("Large"))
					w = magView.mzFile.width >> 1;
				else if(size.equals("Fullscreen"))
					w = magView.mzFile.width - 64;
				
				h = w * magView.mzFile.height / magView.mzFile.width;
				int wM = MeasureSpec.makeMeasureSpec((int)(w * magView.m_wRatioForPicto), MeasureSpec.EXACTLY);
				int hM = MeasureSpec.makeMeasureSpec((int)(h * magView.m_hRatioForPicto), MeasureSpec.EXACTLY);
				super.onMeasure(wM, hM);
			}
			
			@Override
			public void layout()
			{
				int w = 0;
				int h = 0;
				if(size.equals("Small"))
					w = magView.mzFile.width >> 2;
				else if(size.equals("Medium"))
					w = magView.mzFile.width / 3;
				else if(size.equals("Large"))
					w = magView.mzFile.width >> 1;
				else if(size.equals("Fullscreen"))
					w = magView.mzFile.width - 64;
				
				h = w * magView.mzFile.height / magView.mzFile.width;
				
				// Puts the tooltip's bottom-right corner at the centre of the sender's zone, then
				// clamps it to a 64-unit margin inside the page. Example: page 768 wide, w 192,
				// sender at x 100 with width 40 gives 100 + 20 - 192 = -72, clamped to 64.
				int x = sender.zone.xInPage + (sender.zone.maskWidth >> 1)  - w;
				int y = sender.zone.yInPage + (sender.zone.maskHeight >> 1)  - h;
				if(x < 64)
					x = 64;
				if(x + w > magView.mzFile.width - 64)
					x = magView.mzFile.width - 64 - w;
				if(y < 64)
					y = 64;
				if(y + h > magView.mzFile.height - 64)
					y = magView.mzFile.height - 64 - h;
				
				// Replacing the zone makes the screen conversion below use the clamped page
				// rectangle.
				MozzoIAC_Tooltip.this.zone = new MozzoZoneRectangle(x, y, w, h);
				

				// Page coordinates become screen coordinates: half the free space around the
				// magazine centres it, the pan shift is added, and the page offset is scaled by
				// the picto ratio.
				int xL = (int)(((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + magView.m_wRatioForPicto * component.zone.xInPage);
				int yL = (int)(((magView.getHeight() - magView.magHeight) >> 1) + magView.shiftY + magView.m_hRatioForPicto * component.zone.yInPage);
				// In landscape two pages show side by side. The right page is the current page
				// when that number is even and the next one when it is odd, so current page 4
				// gives 4 and 5 gives 6. A tooltip on the right page is moved by half the magazine
				// width.
				if(magView.landscape)
				{
					MozzoPage rightPage;
					if((magView.currentPage & 1) == 0)
						rightPage = magView.mzFile.getPage(magView.currentPage);
					else
						rightPage = magView.mzFile.getPage(magView.currentPage+1);
					
					if(rightPage == page)
						xL += magView.magWidth >> 1;
				}
				float maskWidthRatio = component.zone.maskWidth * magView.m_wRatioForPicto;
				float maskHeightRatio = component.zone.maskHeight * magView.m_hRatioForPicto;
				layout(xL, yL, xL + (int)maskWidthRatio, yL + (int)maskHeightRatio);
			}
		};
		
		magView.addComponentView(tooltipView, closeOtherActivated);
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender)
	{
		this.sender = sender;
		layer = 999;
		activate(controller.magView, page, true);
	}
}
