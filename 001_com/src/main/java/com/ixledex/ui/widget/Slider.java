/*
 * Implements a slider or scroll bar: a horizontal or vertical track holding a draggable thumb
 * between two step buttons. Its position is kept as a fraction, percent, from 0 to 1, and is
 * exposed as a value between minValue and maxValue. Keys, the mouse wheel, the buttons and drags
 * on the inner Slide all end in setValue or setPercentInternal, which store percent, call the
 * onSet hook and fire a change event. valueAdjusting is raised around each change that comes from
 * the user. Slide draws the thumb from percent while rendering and caches its rectangle, which its
 * mouse handlers read to turn pointer positions back into percent. The layout's orientation picks
 * the styles, the direction of growth and which axis is used.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseWheelEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.LinearLayout;

public class Slider extends Panel {
	private boolean
						editable = true;
	private int
						minValue = 0,
						maxValue = 100;
	private float
						percent = 0;
	private int
						step = 1,
						visiblePortion = 0;
	/**
	 * With lockOnAdjusting set, setPercent ignores outside calls while the thumb is being dragged.
	 */
	private boolean
						dragging,
						useAdjustableButton = true,
						valueAdjusting,
						lockOnAdjusting;
	private Sprite
						slide,
						slideOver,
						slideFocus,
						slideExtra;
	protected boolean
						scroll;
	//children
	private final SlideButton
						decButton = new SlideButton(-1);
	private final Slide
						slideBar;
	private final SlideButton
						incButton;
	
	
	/**
	 * Children are added as decrement button, track, increment button so the linear layout places
	 * them along the axis. setOrientation then applies styles and fill weights, and button
	 * visibility is computed last, once all three exist.
	 */
	public Slider() {
		decButton.setInsets(0, 0, 0, 0);
		decButton.getConstraint().anchor = Anchor.Center;
		
		slideBar = new Slide();
		slideBar.setAutoPack(true);
		slideBar.setInsets(0, 0, 0, 0);
		slideBar.getConstraint().anchor = Anchor.Center;
		
		incButton = new SlideButton(1);
		incButton.setInsets(0, 0, 0, 0);
		incButton.getConstraint().anchor = Anchor.Center;
		
		setFocusable(true);
		setCatchChildEvents(true);
		
		setLayout(new LinearLayout(Orientation.horizontal));
		add(decButton);
		add(slideBar);
		add(incButton);
		setOrientation(Orientation.horizontal);
		updateButtonVisibility();
	}
	
	@Override
	protected void notifyEvent(UI ui, NotifyEvent e) {
		super.notifyEvent(ui, e);
		
		// A resize changes the available length, so whether the buttons still fit must be
		// rechecked.
		if (e == NotifyEvent.resized) {
			updateButtonVisibility();
		}
	}
	
	
	//=============================================
	// EVENT HANDLING
	//=============================================
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent e) {
		boolean
					handled = super.onKeyPressed(ui, e);
		
		if (!editable) return handled;
		
		int
					direction = 1,
					factor;
		boolean
					left = (e.getKeyCode() == 37),
					right = (e.getKeyCode() == 39),
					up = (e.getKeyCode() == 38),
					down = (e.getKeyCode() == 40),
					prev = (e.getKeyCode() == 33),
					next = (e.getKeyCode() == 34);
		
		
		factor = step;
		// valueAdjusting stays true through setValue so change listeners can tell the change came
		// from the user.
		valueAdjusting = true;
		
		switch(getOrientation()) {
		// horizontalLeft sets direction -1 and falls through to horizontal, so the arrow keys move
		// the value the way the thumb moves on screen; verticalDown does the same for vertical.
		case horizontalLeft:
			direction = -1;
		case horizontal:
			if (left) setValue(getValue() - direction * factor);
			else if (right) setValue(getValue() + direction * factor);
			handled = (left || right);
			break;
		case verticalDown:
			direction = -1;
		case vertical:
			// Page keys move by visiblePortion rather than step, and they are handled only in
			// vertical orientations.
			if (down) setValue(getValue() - direction * factor);
			else if (up) setValue(getValue() + direction * factor);
			else if (next) setValue(getValue() - direction * visiblePortion);
			else if (prev) setValue(getValue() + direction * visiblePortion);
			handled = (down || up || prev || next);
			break;
		}
		
		valueAdjusting = false;
		return handled;
	}
	
	@Override
	protected boolean onMouseWheelMoved(UI ui, MouseWheelEvent e) {
		boolean
					handled = super.onMouseWheelMoved(ui, e);
		
		if (!editable) return handled;
		
		if (!isVisibleHerited()) return handled;
		
		boolean
					reverse;
		switch(getOrientation()) {
		case verticalDown:
		case horizontalLeft:
			reverse = true;
			break;
		default:
			reverse = false;
		}
		
		int
					value;
		// Rotation is negated in normal orientations: rotation 2 with step 5 in vertical gives -2
		// and a change of -10, while verticalDown gives +10.
		int
					rotation = e.getWheelRotation() * (reverse ? 1 : -1);
		
		// With Control held, a notch moves a whole visiblePortion, with its sign taken from
		// rotation.
		if (e.isControlDown()) value = rotation > 0 ? visiblePortion : -visiblePortion;
		else value = rotation * step;
		
		valueAdjusting = true;
		setValue(getValue() + value);
		valueAdjusting = false;
		// Wheel input is consumed whenever the slider is editable and visible, even when the value
		// is already at a limit.
		return true;
	}
	
	//=============================================
	// VIEWPORT
	//=============================================
	private final void updateButtonVisibility() {
		// Buttons show only when the viewport is longer along the axis than both buttons plus the
		// track minimum. For example, 16-pixel buttons and a 36-pixel minimum need more than 68
		// pixels. slideBar.minWidth comes from the last Slide.updateMinViewport.
		boolean
					useButtons = useAdjustableButton;
		
		if (useButtons) {
			int
						viewportSize = 0,
						requiredSize = 0;
			Viewport
						viewport = getViewportInternal();
			
			switch (getOrientation()) {
			case horizontal:
			case horizontalLeft:
				viewportSize = viewport.width;
				requiredSize += decButton.getWidthOnScreen();
				requiredSize += incButton.getWidthOnScreen();
				requiredSize += slideBar.minWidth;
				break;
			case vertical:
			case verticalDown:
				viewportSize = viewport.height;
				requiredSize += decButton.getHeightOnScreen();
				requiredSize += incButton.getHeightOnScreen();
				requiredSize += slideBar.minHeight;
				break;
			}
			
			useButtons = viewportSize > requiredSize;
		}
		
		decButton.setVisible(useButtons);
		incButton.setVisible(useButtons);
	}
	
	//=============================================
	// ACCESS DATA & ATTRIBUTES
	//=============================================
	public void setOrientation(Orientation orientation) {
		((LinearLayout) getLayout()).setOrientation(orientation);
		
		// Reversed orientations swap the arrow styles of the two buttons, because decButton always
		// lowers the value.
		switch (orientation) {
		case horizontal:
			setStyle(scroll ? "scrollBarH-default" : "sliderHorizontal-default");
			decButton.setStyle("buttonLeft-default");
			incButton.setStyle("buttonRight-default");
			break;
		case horizontalLeft:
			setStyle(scroll ? "scrollBarH-default" : "sliderHorizontal-default");
			decButton.setStyle("buttonRight-default");
			incButton.setStyle("buttonLeft-default");
			break;
		case vertical:
			setStyle(scroll ? "scrollBarV-default" : "sliderVertical-default");
			decButton.setStyle("buttonDown-default");
			incButton.setStyle("buttonUp-default");
			break;
		case verticalDown:
			setStyle(scroll ? "scrollBarV-default" : "sliderVertical-default");
			decButton.setStyle("buttonUp-default");
			incButton.setStyle("buttonDown-default");
			break;
		}
		
		Constraint
					constraint = slideBar.getConstraint();
		
		// Only the track takes the extra length along the axis; across the axis it keeps its own
		// size.
		if (orientation.isHorizontal()) {
			constraint.weightX = 1;
			constraint.fillWidth = true;
			constraint.weightY = 0;
			constraint.fillHeight = false;
		} else {
			constraint.weightX = 0;
			constraint.fillWidth = false;
			constraint.weightY = 1;
			constraint.fillHeight = true;
		}
	}
	public final Orientation getOrientation() {
		return ((LinearLayout) getLayout()).getOrientation();
	}
	
	public final float getPercent() {
		return percent;
	}
	public final void setPercent(float percent) {
		// With lockOnAdjusting, outside updates are dropped while the user drags, so they do not
		// fight the mouse.
		if (dragging && lockOnAdjusting) return;
		setPercentInternal(percent);
	}
	private final void setPercentInternal(float percent) {
		// Exact equality check: an unchanged percent fires neither onSet nor a change event.
		if (this.percent == percent) return;
		this.percent = percent;
		onSet();
		fireChange();
	}
	protected void onSet() {
		//override-version is optional
	}
	
	public final float getValue() {
		// The usable range is maxValue - minValue - visiblePortion. For example, min 0, max 100,
		// visiblePortion 20 and percent 0.5 give 40, and percent 1 gives 80, the value at the
		// thumb's start.
		return minValue + getPercent() * (maxValue - minValue - visiblePortion);
	}
	public final void setValue(float value) {
		// Inverse of getValue, clamped to 0..1 and routed through setPercent, so a locked drag is
		// not overridden.
		setPercent(MathFunc.clamp((value - minValue) / (maxValue - minValue - visiblePortion), 0, 1));
	}
	
	public final void setMinValue(int minValue) {
		if (this.minValue != minValue) {
			this.minValue = minValue;
			// getValue already uses the new minimum, so this round trip keeps the current percent,
			// clamped to 0..1. The hooks and the event then fire here because setPercentInternal
			// skips them when percent is unchanged.
			setValue(getValue());
			onMinSet();
			onSet();
			fireChange();
		}
	}
	protected void onMinSet() {
		//override-version is optional
	}
	public final int getMinValue() {
		return minValue;
	}
	
	public final void setMaxValue(int maxValue) {
		if (this.maxValue != maxValue) {
			this.maxValue = maxValue;
			// Same sequence as setMinValue, with onMaxSet as the hook.
			setValue(getValue());
			onMaxSet();
			onSet();
			fireChange();
		}
	}
	protected void onMaxSet() {
		//override-version is optional
	}
	public final int getMaxValue() {
		return maxValue;
	}
	
	public final void setStep(int step) {
		// Steps below 1 become 1, so 0 or -3 both give 1.
		this.step = MathFunc.max(step, 1);
	}
	public final int getStep() {
		return step;
	}
	
	
	//value is currently being adjusted
	public final boolean isValueAdjusting() {
		return valueAdjusting;
	}
	public final void setLockOnAdjusting(boolean lockOnAdjusting) {
		this.lockOnAdjusting = lockOnAdjusting;
	}
	public final boolean getLockOnAdjusting() {
		return lockOnAdjusting;
	}
	
	
	public final void setUseAdjustableButton(boolean useAdjustableButton) {
		if (this.useAdjustableButton != useAdjustableButton) {
			this.useAdjustableButton = useAdjustableButton;
			updateButtonVisibility();
		}
	}
	public final boolean isUseAdjustableButton() {
		return useAdjustableButton;
	}
	
	public final void setEditable(boolean editable) {
		this.editable = editable;
		// A read-only slider also hides its step buttons.
		setUseAdjustableButton(editable);
	}
	public final boolean isEditable() {
		return editable;
	}
	
	public final Sprite getSlideBackground() {
		return slideBar.getBackground();
	}
	public final void setSlideBackground(Sprite slideBackground) {
		slideBar.setBackground(slideBackground);
	}
	
	public final Sprite getSlideBackgroundPress() {
		return slideBar.getBackgroundPress();
	}
	public final void setSlideBackgroundPress(Sprite slideBackgroundPress) {
		slideBar.setBackgroundPress(slideBackgroundPress);
	}
	
	public final Sprite getSlideBackgroundFocus() {
		return slideBar.getBackgroundFocus();
	}
	public final void setSlideBackgroundFocus(Sprite slideBackgroundFocus) {
		slideBar.setBackgroundFocus(slideBackgroundFocus);
	}
	
	@Override
	public void setDisableFade(float factor) {
		super.setDisableFade(factor);
		// The track is a child with its own fade, so the factor is forwarded to it.
		slideBar.setDisableFade(factor);
	}
	
	public final Sprite getSlide() {
		return slide;
	}
	public final void setSlide(Sprite slide) {
		this.slide = slide;
	}
	
	public final Sprite getSlideOver() {
		return slideOver;
	}
	public final void setSlideOver(Sprite slideOver) {
		this.slideOver = slideOver;
	}
	
	public final Sprite getSlideFocus() {
		return slideFocus;
	}
	public final void setSlideFocus(Sprite slideFocus) {
		this.slideFocus = slideFocus;
	}
	
	public final Sprite getSlideExtra() {
		return slideExtra;
	}
	public final void setSlideExtra(Sprite slideExtra) {
		this.slideExtra = slideExtra;
	}
	
	protected void setVisiblePortion(int visiblePortion) {
		this.visiblePortion = visiblePortion;
	}
	protected int getVisiblePortion() {
		return visiblePortion;
	}
	
	//=============================================
	// PARENT ACCESS
	//=============================================
	@Override
	public final boolean addChangeListener(ChangeListener l) {
		return super.addChangeListener(l);
	}
	@Override
	public final boolean removeChangeListener(ChangeListener l) {
		return super.removeChangeListener(l);
	}
	
	
	//=============================================
	// CHILDREN
	//=============================================
	class SlideButton extends Button {
		
		/**
		 * -1 for decButton and 1 for incButton; each action moves the value by direction times
		 * step.
		 */
		private int
						direction;
		private Slider
						slider;
		
		public SlideButton(int direction) {
			this.slider = Slider.this;
			this.direction = direction;
			// Key actions are turned off and focus is routed to the slider, whose onKeyPressed
			// does the keyboard stepping; the action fires on press rather than on release.
			keyActionEnabled = false;
			setFocusOwner(Slider.this);
			setActionOnPress(true);
		}
		
		
		@Override
		protected boolean onActionPerformed(UI ui, ActionEvent e) {
			slider.valueAdjusting = true;
			slider.setValue(slider.getValue() + direction * slider.step);
			slider.valueAdjusting = false;
			return true;
		}
	}
	
	
	class Slide extends Button {
		/**
		 * slideX through slideHeight cache the thumb rectangle from the last render for hit tests
		 * and drag math. minWidth and minHeight are read by updateButtonVisibility, and the drag
		 * offsets keep where on the thumb a drag was grabbed.
		 */
		private int
						slideX, slideY,
						slideWidth, slideHeight,
						minWidth,
						minHeight,
						dragOffsetX, dragOffsetY;
		private Slider
						slider;
		
		
		public Slide() {
			this.slider = Slider.this;
			setStyle(null);
			setFocusOwner(Slider.this);
		}
		
		
		@Override
		protected void renderGL(UI ui) {
			super.renderGL(ui);
			if (!Widget.RENDER_FOREGROUND) return;
			
			Sprite
						slide = getCurrentSlide(),
						slideExtra = slider.slideExtra;
			// Without a thumb sprite nothing is drawn, and the cached rectangle keeps its last
			// values.
			if (slide == null) return;
			
			SpriteRenderer
						renderer = ui.getSpriteRenderer();
			int
						slideWidth = slide.getWidth(),
						slideHeight = slide.getHeight();
			// slideExtra can enlarge the thumb so the extra sprite fits inside the scale9 center
			// area.
			if (slideExtra != null) {
				slideWidth = MathFunc.max(slideWidth, slide.getScale9Width() + slideExtra.getWidth());
				slideHeight = MathFunc.max(slideHeight, slide.getScale9Height() + slideExtra.getHeight());
			}
			
			Orientation
						orientation = slider.getOrientation();
			int
						directionX, directionY;
			
			// Unit vector along the axis; it is negative for reversed orientations, which mirrors
			// positions.
			switch (orientation) {
			case horizontal:
				directionX = 1;
				directionY = 0;
				break;
			case horizontalLeft:
				directionX = -1;
				directionY = 0;
				break;
			case vertical:
				directionX = 0;
				directionY = 1;
				break;
			case verticalDown:
				directionX = 0;
				directionY = -1;
				break;
			default:
				directionX = 1;
				directionY = 0;
				break;
			}
			
			Viewport
						viewport = getViewportInternal();
			int
						viewportWidth = viewport.width,
						viewportHeight = viewport.height,
						renderWidth = MathFunc.min(slideWidth, viewportWidth),
						renderHeight = MathFunc.min(slideHeight, viewportHeight);
			
			// With a visiblePortion, the thumb grows along the axis in proportion to it. For
			// example, 20 of a 0..100 range on a 200-pixel track gives 40 pixels when the sprite
			// is smaller.
			if (slider.visiblePortion > 0) {
				float
							visiblePercent = (float) slider.visiblePortion / (slider.maxValue - slider.minValue);
				
				renderWidth = MathFunc.max(renderWidth, (int) (MathFunc.abs(directionX) * viewportWidth * visiblePercent));
				renderHeight = MathFunc.max(renderHeight, (int) (MathFunc.abs(directionY) * viewportHeight * visiblePercent));
			}
			this.slideWidth = renderWidth;
			this.slideHeight = renderHeight;
			
			//viewport origin
			int
						centerX = viewport.x,
						centerY = viewport.y;
			centerX += directionX * renderWidth / 2;
			centerY += directionY * renderWidth / 2;
			int
						freeHorizontalSpace = viewportWidth + -MathFunc.abs(directionX) * renderWidth,
						freeVerticalSpace = viewportHeight + -MathFunc.abs(directionY) * renderHeight;
			
			int
						localX = 0,
						localY = 0;
			
			//offset using percent factor
			localX += directionX * (int) (freeHorizontalSpace * slider.percent);
			// The thumb start is percent of the free space. With a 200-pixel track, a 40-pixel
			// thumb and percent 0.5, free space is 160 and the offset is 80. Reversed orientations
			// have negative direction, so adding the free space counts from the far end: percent
			// 0.25 gives -40 + 160 = 120.
			localY += directionY * (int) (freeVerticalSpace * slider.percent);
			if (orientation == Orientation.horizontalLeft) localX += freeHorizontalSpace;
			else if (orientation == Orientation.verticalDown) localY += freeVerticalSpace;
			
			//offset using size of slide
			localX -= directionX * renderWidth / 2;
			// Cancels the half-size shift added to centerX and centerY above.
			localY -= directionY * renderWidth / 2;
			
			//offset second axis
			localX += directionY * MathFunc.max(0, Math.round((float) (freeHorizontalSpace - renderWidth) / 2f));
			// On the cross axis the thumb is centered in the remaining space, so a 30-pixel
			// horizontal track with a 20-pixel thumb gives 5. A thumb larger than the track is not
			// pushed negative.
			localY += directionX * MathFunc.max(0, Math.round((float) (freeVerticalSpace - renderHeight) / 2f));
			
			//offset using real center
			centerX += localX;
			centerY += localY;
			
			// Stored as the thumb's top-left corner for onMousePressed and adjustToMouse.
			slideX = centerX;
			slideY = centerY;
			
			// A disabled slider draws at getDisableFade instead of full strength.
			renderer.renderSprite(slideX, slideY, renderWidth, renderHeight, slide, isEnabledHerited() ? 1.0f : getDisableFade());
			if (slideExtra != null) {
				int
							slidecopyWidth = slideExtra.getWidth(),
							slideCopyHeight = slideExtra.getHeight();
				// The extra sprite is centered on the thumb at its own size.
				renderer.renderSprite(slideX + renderWidth / 2 - slidecopyWidth / 2, slideY + renderHeight / 2 - slideCopyHeight / 2, slideExtra.getWidth(), slideExtra.getHeight(), slideExtra, isEnabledHerited() ? 1.0f : getDisableFade());
			}
		}
		
		/**
		 * The focus sprite wins over the hover sprite, and each falls back to the plain slide when
		 * unset.
		 */
		protected Sprite getCurrentSlide() {
			Sprite
						slide = slider.slide;
			
			if (hasFocus() && slider.slideFocus != null) slide = slider.slideFocus;
			else if (isMouseOver() && slider.slideOver != null) slide = slider.slideOver;
			
			return slide;
		}
		
		@Override
		protected void updateMinViewport(Viewport viewport) {
			// The minimum length is the thumb's scale9 borders plus the extra sprite, doubled. For
			// example, borders of 4 and 4 with a 10-pixel extra give 36. The cross size is the
			// largest of the thumb, the extra sprite and the background borders.
			int
						minWidth = 0,
						minHeight = 0;
			boolean
						horizontal = slider.getOrientation().isHorizontal();
			Sprite
						bg;
			int
						dimWidth = 0, dimHeight = 0;		//border size of the background outside its scale9 area
			
			if ((bg = getRefBackground()) != null) {
				dimWidth = bg.getWidth() - bg.getScale9Width();
				dimHeight = bg.getHeight() - bg.getScale9Height();
				
				// Only the cross size comes from the background; the length is left to the layout
				// fill set in setOrientation.
				if (horizontal) {
					setSize(0, bg.getHeight());
				} else {
					setSize(bg.getWidth(), 0);
				}
			}
			
			Sprite
						slide = getCurrentSlide(),
						slideExtra = slider.slideExtra;
			
			if (horizontal) {
				if (slide != null) {
					minWidth += (slide.getScale9Left() + slide.getScale9Right());
					minHeight = MathFunc.max(minHeight, slide.getScale9Bottom() + slide.getScale9Top());
				}
				
				if (slideExtra != null) {
					minWidth += slideExtra.getWidth();
					minHeight = MathFunc.max(minHeight, slideExtra.getScale9Height());
				}
				
				minWidth <<= 1;
				minHeight = MathFunc.max(minHeight, dimHeight);
			} else {
				if (slide != null) {
					minWidth = MathFunc.max(minWidth, slide.getScale9Left() + slide.getScale9Right());
					minHeight += (slide.getScale9Bottom() + slide.getScale9Top());
				}
				
				if (slideExtra != null) {
					minWidth = MathFunc.max(minWidth, slideExtra.getScale9Width());
					minHeight += slideExtra.getHeight();
				}
				
				minHeight <<= 1;
				minWidth = MathFunc.max(minWidth, dimWidth);
			}
			
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			
			// While buttons show, the track requests no minimum, so the computed sizes serve only
			// updateButtonVisibility.
			if (slider.decButton.isVisible() || slider.incButton.isVisible()) viewport.set(0, 0, 0, 0);		//no space for slide
			else viewport.set(0, 0, minWidth, minHeight);
		}
		
		@Override
		protected boolean onMouseReleased(UI ui, MouseEvent e) {
			boolean
						handled = super.onMouseReleased(ui, e);
			// Releasing the mouse ends any drag.
			slider.dragging = false;
			return handled;
		}
		
		@Override
		protected boolean onMouseClicked(UI ui, MouseEvent e) {
			boolean
						handled = super.onMouseClicked(ui, e);
			if (!editable) return handled;
			
			// A click jumps the thumb only if the track already has focus and button 1 was used.
			if (hasFocus()) {
				if (e.getButton() == 1) {
					adjustToMouse(e);
					handled = true;
				}
			}
			return handled;
		}
		
		@Override
		protected void onMouseExited(UI ui, MouseEvent e) {
			super.onMouseExited(ui, e);
			if (!editable) return;
			
			// Leaving the track ends the drag, so a new press is needed to drag again.
			slider.dragging = false;
		}
		
		@Override
		protected boolean onMousePressed(UI ui, MouseEvent e) {
			boolean
						handled = super.onMousePressed(ui, e);
			if (!editable) return handled;
			
			if (e.getButton() == 1) {
				slider.dragging = true;
				boolean
							outside = true;
				// In scroll mode, a press on the thumb remembers its distance from the thumb
				// center, so dragging does not snap the center to the pointer. A press elsewhere,
				// or any press on a plain slider, clears the offset.
				if (slider.scroll) {
					int
								slideSize,
								slideStart,
								slideCenter,
								slideEnd,
								mousePos;
					
					if (slider.getOrientation().isHorizontal()) {
						//horizontal
						slideSize = slideWidth;
						slideStart = slideX;
						slideCenter = slideX + slideSize / 2;
						slideEnd = slideX + slideSize;
						mousePos = e.getX();
						dragOffsetX = mousePos - slideCenter;
						outside = !(mousePos >= slideStart && mousePos <= slideEnd);
					} else {
						//vertical
						slideSize = slideHeight;
						slideStart = slideY;
						slideCenter = slideY + slideSize / 2;
						slideEnd = slideY + slideSize;
						mousePos = e.getY();
						dragOffsetY = mousePos - slideCenter;
						outside = !(mousePos >= slideStart && mousePos <= slideEnd);
					}
				}
				
				if (outside) {
					dragOffsetX = 0;
					dragOffsetY = 0;
				}
			}
			return handled;
		}
		
		@Override
		protected boolean onMouseDragged(UI ui, MouseEvent e) {
			boolean
						handled = super.onMouseDragged(ui, e);
			if (!editable) return handled;
			
			// Only drags started by a press on this track move the value.
			if (slider.dragging) {
				adjustToMouse(e);
				handled = true;
			}
			return handled;
		}
		
		private final void adjustToMouse(MouseEvent e) {
			// Without a thumb sprite there is no cached size to measure against.
			if (getCurrentSlide() == null) return;
			slider.valueAdjusting = true;
			
			int
						mouseStart,
						mouseEnd,
						mousePos;
			float
						percent;
			boolean
						reverse = false;
			
			Viewport
						viewport = getViewportInternal();
			
			switch(slider.getOrientation()) {
			// verticalDown and horizontalLeft set reverse and fall through, so mirrored tracks map
			// the pointer to 1 - percent.
			case verticalDown:
				reverse = true;
			case vertical: {
					int
								slideSize = slideHeight;
					mouseStart = viewport.y + slideSize / 2;
					mouseEnd = viewport.height - slideSize;
					mousePos = e.getY() - dragOffsetY;
					percent = (float) (mousePos - mouseStart) / (float) mouseEnd;
					break;
				}
			case horizontalLeft:
				reverse = true;
			default: {
					int
								slideSize = slideWidth;
					// Percent is the pointer's distance from the first center position divided by
					// the travel length. With viewport.x 0, width 200, a 40-pixel thumb and the
					// pointer at 100, this gives (100 - 20) / 160 = 0.5.
					mouseStart = viewport.x + slideSize / 2;
					mouseEnd = viewport.width - slideSize;
					mousePos = e.getX() - dragOffsetX;
					percent = (float) (mousePos - mouseStart) / (float) mouseEnd;
				}
			}
			
			if (reverse) percent = 1 - percent;
			// setPercentInternal skips the lockOnAdjusting check in setPercent, so the drag itself
			// is never blocked by it.
			slider.setPercentInternal(MathFunc.clamp(percent, 0, 1));
			slider.valueAdjusting = false;
		}
	}
}
