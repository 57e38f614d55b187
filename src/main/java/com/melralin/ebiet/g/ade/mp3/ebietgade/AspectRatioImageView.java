package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio, optionally capped by a ratio of an
 * ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
   private final boolean adjustHeight;
   private final boolean adjustWidth;
   private final int relativeToId;
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      
      // The adjust attr is a bit mask: bit 1 adjusts height, bit 2 adjusts width, and a value of 3
      // adjusts both.
      this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
      this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
      // NO_ID means no relative view, so the ancestor search in onMeasure is skipped.
      this.relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
      this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      
      array.recycle();
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
      int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
      int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
      int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
      int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
      int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
      double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
      
      // With both ratios at 1.0 the ancestor lookup is skipped entirely, even when an id is set.
      if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
      {
         // Search for the relative view
         ViewParent p = this.getParent();
         // Walks up the parents only; a sibling or child with the matching id is never found.
         while (p instanceof View)
         {
            View v = (View)p;
            // Only the first matching ancestor is used; the loop breaks whether or not it has
            // layout params.
            if (v != null && v.getId() == relativeToId)
            {
               // Get the bounds of the relative view
               ViewGroup.LayoutParams params = v.getLayoutParams();
         
               if (params != null)
               {
                  // A fixed pixel size from the layout params wins; MATCH_PARENT and WRAP_CONTENT
                  // fall back to the measured size from the last pass.
                  double relativeWidthSize = (params.width > 0
                                            ? params.width
                                            : v.getMeasuredWidth());
                  
                  double newAvailableWidth = relativeWidthSize * widthRatio - paddingWidth;
                  
                  double relativeHeightSize = (params.height > 0
                                             ? params.height
                                             : v.getMeasuredHeight());
                  
                  double newAvailableHeight = relativeHeightSize * heightRatio - paddingHeight;
                  
                  // The ancestor can only shrink the space, never grow it past what the parent
                  // offered. For example, a 400px-wide ancestor with widthRatio 0.5 and 20px of
                  // padding gives 180, used only if it is below the spec size.
                  if (newAvailableWidth > 0 && availableWidth > newAvailableWidth)
                  {
                     availableWidth = newAvailableWidth;
                  }
                  if (newAvailableHeight > 0 && availableHeight > newAvailableHeight)
                  {
                     availableHeight = newAvailableHeight;
                  }
               }

               break;
            }
            p = v.getParent();
         }
      }
      
      final Drawable d = this.getDrawable();
      if (d != null)
      {
         if (adjustHeight && adjustWidth)
         {
            // If both width and height are adjusted, size the view to the maximum
            // available space with the image scaled to best fit
            
            // Get the intrinsic width of the drawable
            double w = d.getIntrinsicWidth();
            // Get the intrinsic height of the drawable
            double h = d.getIntrinsicHeight();
            // Prevent divide by zero
            if (w > 0 && h > 0)
            {
               // Uses the smaller factor so the image fits both ways. For example, a 100x50 image
               // in 300x300 gives min(3, 6) = 3, so the view becomes 300x150 plus padding.
               double scalingFactor = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
               // Adding 0.5 before the int cast rounds half up, since the cast truncates toward
               // zero.
               w = (w * scalingFactor + 0.5); // Adding 0.5 for rounding
               h = (h * scalingFactor + 0.5); // Adding 0.5 for rounding
               
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + paddingWidth, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec((int)h + paddingHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         // If we only adjust height, adjust the height according to the aspect ratio and
         // the available width
         else if (adjustHeight)
         {
            // Get the intrinsic size of the drawable
            double w = d.getIntrinsicWidth();
            // Intrinsic sizes are -1 for drawables with no intrinsic size, such as colors, so the
            // w > 0 check also covers that case.
            double h = d.getIntrinsicHeight();
            // Prevent divide by zero
            if (w > 0)
            {
               // Width is kept from the incoming spec, and height follows the image ratio. For
               // example, with 300 available, a 100x50 image gives 150.
               final int adjustedHeight = (int)(((availableWidth * h) / w) + 0.5);
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedHeight + paddingHeight, MeasureSpec.EXACTLY));
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         // If only adjusting width, adjust the width according to the aspect ratio and
         // the available height
         else if (adjustWidth)
         {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            // Prevent divide by zero
            if (h > 0)
            {
               // For example, with 200 of height available, a 100x50 image gives a width of 400.
               // This is not limited by the width spec.
               final int adjustedWidth = (int)(((availableHeight * w) / h) + 0.5);
               super.onMeasure(MeasureSpec.makeMeasureSpec(adjustedWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
