/*
 * Sets the height of the content frame's first child to the window's visible height while the soft
 * keyboard takes up screen space, and puts it back to MATCH_PARENT afterwards. assist adds one
 * global-layout listener that reruns this check on each layout pass, and unAssist removes that
 * listener and restores the height. The listener field also works as the "installed" flag, so a
 * second assist call does nothing, and unAssist does nothing until assist has installed a
 * listener. If the content frame has no child, assist returns before installing anything.
 */
package com.cydelix.tangphone;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * SDK 19 以下软键盘弹出时，让内容视图保持可见区域的高度；unAssist 后恢复。
 */
public class InputAdjustSizeHelper {

	private final int statusBarHeight;
	private View contentChild = null;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	public InputAdjustSizeHelper(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public void assist(Activity activity) {
		if (layoutListener != null) {
			return;
		}
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		contentChild = content.getChildAt(0);
		if (contentChild == null) {
			return;
		}
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentChild.getWindowVisibleDisplayFrame(r);
				// Example: root height 1920 and visible frame 1180 leave a gap of 740, which is
				// more than a status bar of 50, so the child gets height 1180. With the keyboard
				// hidden, the gap is no larger than the status bar and the child goes back to
				// MATCH_PARENT.
				int visibleHeight = r.bottom - r.top;
				int rootHeight = contentChild.getRootView().getHeight();
				// 可见区域比根视图少出状态栏以上的高度时，认为软键盘在显示
				int height = rootHeight - visibleHeight > statusBarHeight ? visibleHeight
						: ViewGroup.LayoutParams.MATCH_PARENT;
				ViewGroup.LayoutParams params = contentChild.getLayoutParams();
				// The layout is requested only when the height actually changes, because
				// requestLayout fires this listener again and an unconditional call would keep
				// relaying out.
				if (params.height != height) {
					params.height = height;
					contentChild.requestLayout();
				}
			}
		};
		contentChild.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	public void unAssist(Activity activity) {
		if (layoutListener == null) {
			return;
		}
		contentChild.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		contentChild.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		contentChild.requestLayout();
		layoutListener = null;
	}
}
