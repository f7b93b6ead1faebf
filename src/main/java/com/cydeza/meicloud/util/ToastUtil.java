/*
 * Shows toasts through one shared Toast. A toast whose view is currently on screen is cancelled
 * and replaced by a new one. Otherwise the existing toast is reused: new text replaces the old,
 * and repeated text is shown again only after more than 1 ms.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil
{
  protected static Toast toast;
  private static String lastText;
  private static long lastShowTime;
  private static long currentTime;
  
  public static void showText(Context context, String text)
  {
    // 17 is Gravity.CENTER (CENTER_HORIZONTAL 1 | CENTER_VERTICAL 16).
    showAt(context, text, 17, 0, 0);
  }
  
  public static void showAt(Context context, String text, int gravity, int xOffset, int yOffset)
  {
    // Null or empty text shows nothing.
    if (TextUtils.isEmpty(text)) {
      return;
    }
    if (toast != null)
    {
      // A toast with no view counts as not shown, so it is reused instead of replaced.
      boolean shown = toast.getView() != null && toast.getView().isShown();
      if (shown)
      {
        toast.cancel();
        toast = null;
      }
    }
    if (toast == null)
    {
      toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
      lastText = text;
      toast.setGravity(gravity, xOffset, yOffset);
      toast.show();
      lastShowTime = System.currentTimeMillis();
    }
    else
    {
      toast.setGravity(gravity, xOffset, yOffset);
      currentTime = System.currentTimeMillis();
      if (text.equals(lastText))
      {
        long timeInterval = currentTime - lastShowTime;
        // The gap is in milliseconds, since both times come from currentTimeMillis.
        if (timeInterval > 1L) {
          toast.show();
        }
      }
      else
      {
        lastText = text;
        toast.setText(text);
        toast.show();
      }
    }
    lastShowTime = currentTime;
  }
  
  public static void showResId(Context context, int resId)
  {
    String text = context.getString(resId);
    showText(context, text);
  }
  
}
