/*
 * Keeps the on-screen widgets in a list whose order is the paint order, with later entries drawn
 * on top, and repaints only dirty rectangles. Additions, removals and clear record regions through
 * addDirtyRegion, clipped to the area set by setClip. paint merges overlapping regions, redraws
 * the visible widgets that touch each one and then empties the region list. A pointer press goes
 * to the topmost visible widget under the point that accepts it, and the target fields hold
 * widgets for fire, softkey, arrow and pointer input.
 */
package de.dordalix.kebabdeluxe;

import java.util.Vector;

public final class WidgetManager {
	boolean dirty;
	Widget fireTarget;
	Widget leftSoftkeyTarget;
	Widget rightSoftkeyTarget;
	Widget upTarget;
	Widget downTarget;
	Widget leftTarget;
	Widget rightTarget;
	Widget pointerTarget;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	Vector widgets = new Vector(50, 10);
	private Vector dirtyRegions = new Vector(50, 10);

	/**
	 * Each widget is cleared before the list is emptied. All input targets are dropped and the
	 * whole clip area is marked dirty, so the next paint redraws the screen.
	 */
	final void clear() {
		for (int index = 0; index < this.widgets.size(); ++index) {
			((Widget) this.widgets.elementAt(index)).clear();
		}

		this.widgets.removeAllElements();
		this.dirtyRegions.removeAllElements();
		this.fireTarget = null;
		this.leftSoftkeyTarget = null;
		this.rightSoftkeyTarget = null;
		this.upTarget = null;
		this.downTarget = null;
		this.leftTarget = null;
		this.rightTarget = null;
		this.pointerTarget = null;
		this.addDirtyRegion(this.clipX, this.clipY, this.clipWidth,
				this.clipHeight);
	}

	public final void pointerPressed(int pointerX, int pointerY) {
		// Walks from the end of the list, so the topmost widget is tried first. A widget whose
		// handlePress returns false lets the press fall through to the widgets below it.
		for (int index = this.widgets.size() - 1; index >= 0; --index) {
			Widget widget = (Widget) this.widgets.elementAt(index);
			if (widget.isVisible()
					&& Bounds.contains(widget.x, widget.y, widget.width, widget.height,
							pointerX, pointerY) && widget.handlePress(pointerX, pointerY)) {
				this.pointerTarget = widget;
				break;
			}
		}

	}

	final void setClip(int x, int y, int width, int height) {
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	final void paint(ScreenBuffer buffer) {
		// Optimize the dirty region list
		boolean done = false;

		// After every merge the scan starts over, because removing an entry shifts the indices and
		// the enlarged region may now overlap one already passed. Example: (0,0,10,10) and
		// (5,5,10,10) become (0,0,15,15).
		while (!done) {
			done = true;

			for (int outer = 0; outer < this.dirtyRegions.size(); ++outer) {
				Bounds region = (Bounds) this.dirtyRegions.elementAt(outer);

				for (int inner = outer + 1; inner < this.dirtyRegions.size(); ++inner) {
					Bounds other = (Bounds) this.dirtyRegions.elementAt(inner);
					if (region.intersects(other)) {
						int otherLeft = other.left;
						int otherTop = other.top;
						int otherRight = other.left + other.width;
						int otherBottom = other.top + other.height;
						int regionLeft = region.left;
						int regionTop = region.top;
						int regionRight = region.left + region.width;
						int regionBottom = region.top + region.height;
						int minLeft = Math.min(regionLeft, otherLeft);
						int minTop = Math.min(regionTop, otherTop);
						int maxRight = Math.max(regionRight, otherRight);
						int maxBottom = Math.max(regionBottom, otherBottom);
						region.left = minLeft;
						region.top = minTop;
						region.width = maxRight - minLeft;
						region.height = maxBottom - minTop;
						this.dirtyRegions.removeElement(other);
						done = false;
						break;
					}
				}

				if (!done) {
					break;
				}
			}
		}

		// dirty records whether this paint had anything to redraw.
		this.dirty = this.dirtyRegions.size() != 0;

		for (int regionIndex = 0; regionIndex < this.dirtyRegions.size(); ++regionIndex) {
			Bounds region = (Bounds) this.dirtyRegions.elementAt(regionIndex);

			// Widgets are painted in list order, so later ones draw over earlier ones inside each
			// region.
			for (int widgetIndex = 0; widgetIndex < this.widgets.size(); ++widgetIndex) {
				Widget widget = (Widget) this.widgets.elementAt(widgetIndex);
				if (widget.isVisible()) {
					// The shared Bounds is filled with the region and then passed to
					// widget.getBounds. The result is tested against the region and used as the
					// clip for this widget's paint.
					Bounds shared = Widget.sharedBounds;
					shared.left = region.left;
					shared.top = region.top;
					shared.width = region.width;
					shared.height = region.height;
					widget.getBounds(Widget.sharedBounds);
					if (region.intersects(Widget.sharedBounds)) {
						buffer.setClip(shared.left, shared.top, shared.width,
								shared.height);
						widget.paint(buffer);
					}
				}
			}
		}

		this.dirtyRegions.removeAllElements();
	}

	final void addWidget(Widget widget) {
		// Duplicates are ignored here; appendWidget skips this check.
		if (widget != null && !this.widgets.contains(widget)) {
			this.widgets.addElement(widget);
			widget.onShow();
			this.addDirtyRegion(
					widget.getX(),
					widget.getY(),
					widget.getWidth(),
					widget.getHeight());
		}

	}

	final void resetAll() {
		for (int index = 0; index < this.widgets.size(); ++index) {
			((Widget) this.widgets.elementAt(index)).reset();
		}

	}

	/**
	 * Regions with zero or negative width or height are dropped, and the rest are clipped to the
	 * area from setClip.
	 */
	final void addDirtyRegion(int x, int y, int width, int height) {
		if (width > 0 && height > 0) {
			Bounds region = new Bounds(x, y, width, height);
			region.clipTo(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			this.dirtyRegions.addElement(region);
		}

	}

	/**
	 * Adds without a duplicate check, so a widget already in the list would appear twice and be
	 * updated and painted twice.
	 */
	final void appendWidget(Widget widget) {
		if (widget != null) {
			this.widgets.addElement(widget);
			widget.onShow();
			this.addDirtyRegion(
					widget.getX(),
					widget.getY(),
					widget.getWidth(),
					widget.getHeight());
		}

	}

	final void updateAll() {
		for (int index = 0; index < this.widgets.size(); ++index) {
			((Widget) this.widgets.elementAt(index)).update();
		}

	}

	/**
	 * The old area is marked dirty before removal, so it is redrawn on the next paint.
	 */
	final void removeWidget(Widget widget) {
		if (widget != null && this.widgets.contains(widget)) {
			this.addDirtyRegion(
					widget.getX(),
					widget.getY(),
					widget.getWidth(),
					widget.getHeight());
			this.widgets.removeElement(widget);
			widget.onHide();
		}

	}

	/**
	 * Works like removeWidget without checking membership, so onHide is called even for a widget
	 * that is not in the list. removeElement drops only the first occurrence.
	 */
	final void detachWidget(Widget widget) {
		if (widget != null) {
			this.addDirtyRegion(
					widget.getX(),
					widget.getY(),
					widget.getWidth(),
					widget.getHeight());
			this.widgets.removeElement(widget);
			widget.onHide();
		}
	}

	/**
	 * Removing and re-adding puts the widget at the end of the list, the top of the paint order.
	 * Both onHide and onShow fire.
	 */
	final void moveToTop(Widget widget) {
		if (widget != null && this.widgets.contains(widget)) {
			this.removeWidget(widget);
			this.addWidget(widget);
		}

	}
}
