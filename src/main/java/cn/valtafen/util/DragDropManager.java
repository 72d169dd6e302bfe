/*
 * A single shared manager for dragging a view onto drop zones. init binds it to an activity and
 * clears the zones. startDragging begins a drag, draws a translucent bitmap of the view in the
 * host's overlay and turns off the DragSortListView's own dragging. The caller then feeds each
 * touch event to onTouchEvent, which moves the copy, reports zone changes and ends the drag on up
 * or cancel, restoring the list's drag setting. endDrag runs in init and before each new drag, so
 * a leftover copy from an earlier drag is removed.
 */
package cn.valtafen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drags a view over registered drop zones. A floating copy of the view follows the finger; the
 * zone listeners hear when the finger enters or leaves a zone and where it is lifted, the cancel
 * listener when it is lifted outside every zone or its drop changes nothing.
 */
public class DragDropManager {

	public interface DropZoneListener {
		/**
		 * If OnDropped returns false, the drop is reported to the cancel listener. The return
		 * values of the entered and left callbacks are ignored.
		 */
		boolean OnDropped(View dragZone, Object tag);

		boolean OnDragZoneLeft(View dragZone, Object tag);

		boolean OnDragZoneEntered(View dragZone, Object tag);
	}

	public interface DropCancelListener {
		void OnCanceled(Object tag);
	}

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static DragDropManager instance;

	private Activity activity;

	private DragSortListView listView;

	private DropCancelListener cancelListener;

	/**
	 * LinkedHashMap keeps insertion order, so where zones overlap, findZone returns the one added
	 * first.
	 */
	private final Map<View, DropZoneListener> zones = new LinkedHashMap<View, DropZoneListener>();

	private View dragView;

	private Object dragTag;

	private View currentZone;

	private DropZoneListener currentListener;

	private BitmapDrawable floatImage;

	/**
	 * The list's drag setting from before startDragging, which endDrag puts back.
	 */
	private boolean listDragEnabled;

	/**
	 * The copy's screen position at the start, and the finger's offset inside the copy, which is
	 * fixed on the first move.
	 */
	private float startLeft, startTop, offsetX, offsetY;

	private boolean offsetSet;

	public static DragDropManager getInstance() {
		if (instance == null) {
			instance = new DragDropManager();
		}
		return instance;
	}

	public void init(Context activity) {
		// Ends any drag left from a previous screen before its zones are dropped.
		endDrag();
		zones.clear();
		// A context that isn't an activity leaves activity null, so the copy goes on the dragged
		// view's root view instead.
		this.activity = activity instanceof Activity ? (Activity) activity : null;
	}

	public void setDragSortListView(DragSortListView listView) {
		this.listView = listView;
	}

	public void setCancelListener(DropCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void addDropZone(View zone, DropZoneListener listener) {
		zones.put(zone, listener);
	}

	public void clearZones() {
		zones.clear();
	}

	/**
	 * Called while the finger is still down on the view: the list hands the rest of the gesture to
	 * {@link #onTouchEvent}, whatever it re-binds meanwhile.
	 */
	public void startDragging(View view, Object tag) {
		endDrag();
		dragView = view;
		dragTag = tag;
		currentZone = null;
		currentListener = null;
		if (view.getParent() != null) {
			// Stops the parents from taking over the gesture, so the rest of its moves keep
			// arriving.
			view.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (listView != null) {
			listDragEnabled = listView.isDragEnabled();
			listView.setDragEnabled(false);
		}
		showFloat(view);
	}

	/** Follows the finger while a view is dragged; false when no drag is on. */
	public boolean onTouchEvent(MotionEvent event) {
		if (dragView == null) {
			return false;
		}
		float x = event.getRawX();
		float y = event.getRawY();
		Object tag = dragTag;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveFloat(x, y);
			View zone = findZone(x, y);
			// A zone change reports left for the old zone before entered for the new one. For
			// example, moving from zone A straight into zone B calls A's left, then B's entered.
			if (zone != currentZone) {
				View left = currentZone;
				DropZoneListener leftListener = currentListener;
				currentZone = zone;
				// The listener is kept with the zone, so the left call goes to the same listener
				// that got entered.
				currentListener = zone == null ? null : zones.get(zone);
				if (left != null) {
					leftListener.OnDragZoneLeft(left, tag);
				}
				if (zone != null) {
					currentListener.OnDragZoneEntered(zone, tag);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			View dropZone = findZone(x, y);
			DropZoneListener listener = dropZone == null ? null : zones.get(dropZone);
			// The drag ends before the listeners run, so the copy is already gone and the list can
			// drag again when they act.
			endDrag();
			// A drop that changes nothing ends as a cancel.
			if ((listener == null || !listener.OnDropped(dropZone, tag)) && cancelListener != null) {
				cancelListener.OnCanceled(tag);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			if (cancelListener != null) {
				cancelListener.OnCanceled(tag);
			}
			break;
		}
		return true;
	}

	private View findZone(float x, float y) {
		int[] location = new int[2];
		for (View zone : new ArrayList<View>(zones.keySet())) {
			// Hidden zones are skipped. The hit test uses screen coordinates, which match the raw
			// x and y of the event.
			if (zone.isShown()) {
				zone.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], location[0] + zone.getWidth(), location[1] + zone.getHeight());
				if (rect.contains((int) x, (int) y)) {
					return zone;
				}
			}
		}
		return null;
	}

	private ViewGroup floatHost() {
		// The host is the activity's decor view, or the dragged view's root when there is no
		// activity. It is null if that root isn't a ViewGroup, and then no copy is drawn.
		View root = activity != null ? activity.getWindow().getDecorView() : dragView.getRootView();
		return root instanceof ViewGroup ? (ViewGroup) root : null;
	}

	private void showFloat(View view) {
		ViewGroup host = floatHost();
		// A view with zero width or height gets no copy, but the drag still runs and the zones
		// still report.
		if (host == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		floatImage = new BitmapDrawable(view.getResources(), bitmap);
		// Alpha 180 out of 255 makes the copy translucent.
		floatImage.setAlpha(180);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The copy starts over the view.
		startLeft = location[0];
		startTop = location[1];
		offsetSet = false;
		floatImage.setBounds(0, 0, view.getWidth(), view.getHeight());
		// The overlay draws the copy above the host's children without changing their layout.
		host.getOverlay().add(floatImage);
		moveTo(location[0], location[1]);
	}

	private void moveFloat(float rawX, float rawY) {
		if (floatImage == null) {
			return;
		}
		if (!offsetSet) {
			// The first move fixes where the finger holds the copy.
			offsetX = rawX - startLeft;
			offsetY = rawY - startTop;
			offsetSet = true;
		}
		// If the copy starts at (100, 400) and the first move is at (130, 420), the offset is (30,
		// 20). A later move to (230, 520) then places the copy at (200, 500).
		moveTo(rawX - offsetX, rawY - offsetY);
	}

	private void moveTo(float screenX, float screenY) {
		ViewGroup host = floatHost();
		if (host == null) {
			return;
		}
		int[] origin = new int[2];
		host.getLocationOnScreen(origin);
		Rect bounds = floatImage.getBounds();
		// Converts the screen position to host coordinates by subtracting the host's own screen
		// origin.
		int left = (int) screenX - origin[0];
		int top = (int) screenY - origin[1];
		// Keeps the copy's width and height and only shifts its bounds.
		floatImage.setBounds(left, top, left + bounds.width(), top + bounds.height());
		host.invalidate();
	}

	private void endDrag() {
		if (floatImage != null) {
			ViewGroup host = floatHost();
			if (host != null) {
				host.getOverlay().remove(floatImage);
			}
			// The bitmap is recycled once it leaves the overlay, and floatImage is set to null so
			// later calls skip it.
			floatImage.getBitmap().recycle();
			floatImage = null;
		}
		if (dragView != null) {
			// Clears the pressed look left by the touch that started the drag.
			dragView.setPressed(false);
			if (listView != null) {
				// Restores the list's drag setting, which was saved when this drag started.
				listView.setDragEnabled(listDragEnabled);
			}
		}
		dragView = null;
		currentZone = null;
		currentListener = null;
	}
}
