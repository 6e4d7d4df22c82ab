/*
 * Draws plain text line by line on a canvas, wrapping it to the screen width less a margin on each
 * side. When the text, size or colour changes, ContentReset splits the text into lines again,
 * measures the glyph height and sets the layout height from the line count before asking for a
 * redraw. onDraw then places each line one step below the previous one.
 */
package com.st.msp.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;

import java.util.List;

public class MyTextView extends View {
	private String text;// 内容  
    private List<String> contentList;
    private Paint mPaint; // 画笔 
    private Context context;
    private int visibleWidth;// 可见宽度,即内容宽度  
    private int LineSpacing;// 行间距 
    private int FontHeight;// 字体高度 
    private int margin ;// 间距   
    private int BackgroundColor;// 背景颜色

	public MyTextView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
		Init(context); 
	} 
	
	public MyTextView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		Init(context); 
	} 
	
	public MyTextView(Context context) { 
		super(context); 
		Init(context); 
	} 
	
	private void Init(Context context) { 
		this.context = context ;
		margin = 4 ;
		visibleWidth = Constants.Screen_w - margin * 2; 
		mPaint = new Paint(); 
		mPaint.setAntiAlias(true);// 设置抗锯齿 
		mPaint.setColor(Color.BLACK); 
		setTextSize(Tools.getSPToDIP(context, 18)); 
		// setTextSize already reflowed with a spacing of 0, and setLineSpacing does not reflow, so
		// the final ContentReset below is what brings the 18-pixel spacing into the layout height.
		setLineSpacing(18);
		text = "";
		ContentReset();
	} 
	
	public int getVisibleWidth() {
		return visibleWidth;
	}
	
	public void setText(String content) {
		this.text = content;// 为内容赋值 
		ContentReset(); 
	} 
	
	private void ContentReset() { 
		contentList = Tools.ContentForScreen(text,"\n",mPaint, visibleWidth);
		Rect rect = new Rect();
		// The bounds height of one full CJK glyph serves as the line height for every line.
		mPaint.getTextBounds("我", 0, 1, rect);
		FontHeight = rect.height();
		// One row more than the line count is reserved, each row being glyph height plus spacing;
		// e.g. 3 lines, 20-pixel glyphs and spacing 18 give 4*38 = 152 pixels.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (contentList.size()+1)*(FontHeight+LineSpacing));
		ll.setMargins(margin,margin,margin,margin);
		setLayoutParams(ll);
		postInvalidate(); 
	} 
	
	public Paint getPaint() { 
		return mPaint; 
	} 
	
	public void setBackgroundColor(int BckColor) { 
		this.BackgroundColor = BckColor; 
		postInvalidate(); 
	} 
	
	public void setLineSpacing(int Spacing) { 
		this.LineSpacing = Spacing; 
	} 

    public void setTextSize(int textSize){  
        //文字大小  
        mPaint.setTextSize(textSize);  
        ContentReset();
    } 

    public void setTextColor(int FontColor){  
        //文字颜色  
        mPaint.setColor(FontColor);  
        ContentReset();
    } 
    
	@Override 
	protected void onDraw(Canvas canvas) { 
		if (text != null) { 
			// drawText takes a baseline, so the first line sits one full step below the top to
			// keep its ascent inside the view.
			int start = margin , top = FontHeight+LineSpacing;
			for (String txt : contentList) {
				canvas.drawText(txt, start, top, mPaint); 
				top += (FontHeight+LineSpacing);
			}
		} 
	} 
}
