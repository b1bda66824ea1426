/*
 * Maps names to fonts, sprites and styles in three separate tables, and bumps a matching change
 * counter whenever a table is written, so callers can compare counters to see what changed. Font
 * lookup falls back from the plain name to a name with an Sd or Bmf suffix, chosen by the
 * useSdFont flag. Merging another theme copies all three tables, with its entries replacing
 * same-named ones here, and advances all three counters.
 */
package com.ixledex.ui;

import com.ixledex.font.IFont;

import java.util.HashMap;
import java.util.Map;

/**
 * A resource collection for UI skins, including sprites, styles and fonts.
 */
public class Theme {

    /**
     * Keys used to look up the default font, sprite and styles; each style key has to match the
     * name a Style reports, since addStyle stores styles under getName().
     */
    public static final String fontDefault = "default";
    public static final String spriteWhite = "white-default";
    public static final String styleButton = "button-default";
    public static final String styleButtonDown = "buttonDown-default";
    public static final String styleButtonLeft = "buttonLeft-default";
    public static final String styleButtonRight = "buttonRight-default";
    public static final String styleButtonUp = "buttonUp-default";
    public static final String styleButtonPin = "buttonPin-default";
    public static final String styleCheckButtonCheck = "checkButton-default";
    public static final String styleCheckButtonRadio = "radioButton-default";
    public static final String styleComboBox = "comboBox-default";
    public static final String styleLabel = "label-default";
    public static final String styleLabelWithBorder = "labelWithBorder-default";
    public static final String styleLabelWithButton = "labelWithButton-default";
    public static final String stylePanelWithBorder = "panelWithBorder-default";
    public static final String stylePanelWithBackground = "panelWithBackground-default";
    public static final String styleList = "list-default";
    public static final String styleLabelList = "labelList-default";
    public static final String styleLabelListPreSelected = "labelListPreSelected-default";
    public static final String styleLabelListSelected = "labelListSelected-default";
    public static final String styleScrollBarH = "scrollBarH-default";
    public static final String styleScrollBarV = "scrollBarV-default";
    public static final String styleSliderHorizontal = "sliderHorizontal-default";
    public static final String styleSliderVertical = "sliderVertical-default";
    public static final String styleTabPaneTabs = "tabPaneTabs-default";
    public static final String styleTabPaneContents = "tabPaneContents-default";
    public static final String styleTabPaneTitle = "tabPaneTitle-default";
    public static final String styleTabPaneTitleSelected = "tabPaneTitleSelected-default";
    public static final String styleTextField = "textField-default";
    public static final String styleTextArea = "textArea-default";
    public static final String styleMenuBack = "menuBack-default";
    public static final String styleMenuBackOff = "menuBackOff-default";
    public static final String styleMenuText = "menuText-default";
    public static final String styleMenuSubmenu = "menuSubmenu-default";
    public static final String styleMenuNoSubmenu = "menuNoSubmenu-default";
    public static final String styleMenuSeparator = "menuSeparator-default";
    public static final String styleMenuCheckButton = "menuCheckButton-default";
    public static final String styleMenuRadioButton = "menuRadioButton-default";
    public static final String styleTree = "tree-default";
    public static final String styleLabelTree = "labelTree-default";
    public static final String styleLabelTreeSelected = "labelTreeSelected-default";
    public static final String styleTreeFile = "treeFile-default";
    public static final String styleTreeFolderOpen = "treeFolderOpen-default";
    public static final String styleTreeFolderClose = "treeFolderClose-default";
    public static final String styleTreeNode = "treeNode-default";
    public static final String styleTreeNodeSelected = "treeNodeSelected-default";
    /**
     * Chooses which suffixed font name getFont tries when the plain name is missing; true by
     * default.
     */
    private boolean useSdFont = true;
    private final HashMap<String, IFont> fonts = new HashMap<>();
    private final HashMap<String, Sprite> sprites = new HashMap<>();
    private final HashMap<String, Style> styles = new HashMap<>();
    /**
     * Every time this theme changes it increases its changeId, so a UI can know as soon as it needs to update something.
     */
    private int styleChangeId;
    /**
     * The font and sprite counters follow the same rule as styleChangeId, each for its own table.
     */
    private int fontChangeId;
    private int spriteChangeId;

    public void setUseSdFont(final boolean useSdFont) {
        this.useSdFont = useSdFont;
    }

    public final boolean isUseSdFont() {
        return useSdFont;
    }

    /**
     * Entries of the given theme overwrite same-named ones here, and the given theme is only read;
     * all three counters move even when the given theme is empty.
     */
    public final void add(final Theme theme) {
        fonts.putAll(theme.fonts);
        sprites.putAll(theme.sprites);
        styles.putAll(theme.styles);
        styleChangeId += 1;
        fontChangeId += 1;
        spriteChangeId += 1;
    }

    public final void addFont(final String name, final IFont font) {
        // A null font removes the name instead of storing null, so a null from getFont means
        // missing; the counter advances either way, even when nothing was present.
        if (font == null) {
            fonts.remove(name);
        } else {
            fonts.put(name, font);
        }
        fontChangeId += 1;
    }

    public final IFont getFont(final String name) {
        // Example: with useSdFont true, getFont("default") returns the font stored under "default"
        // if present, else the one under "defaultSd", else null.
        IFont font = fonts.get(name);
        if (font == null) {
            if (useSdFont) {
                font = fonts.get(name + "Sd");
            } else {
                font = fonts.get(name + "Bmf");
            }
        }
        return font;
    }

    public final IFont getFontIfLoaded(final String name) {
        final IFont font = getFont(name);
        // Returns null both for an unknown name and for a font whose isLoadedOrLoad reports false.
        if (font != null && font.isLoadedOrLoad()) {
            return font;
        }
        return null;
    }

    public final Iterable<IFont> getFonts() {
        // Returns the map's live values view, so later adds and removals show through to callers
        // holding it.
        return fonts.values();
    }

    public final void addSprite(final String name, final Sprite sprite) {
        // Replaces any sprite under the same name; unlike addFont, a null sprite is stored as it
        // is.
        sprites.put(name, sprite);
        ++spriteChangeId;
    }

    public final Sprite getSprite(final String name) {
        return sprites.get(name);
    }

    public final String getSpriteName(final Sprite sprite) {
        // Linear reverse lookup by identity rather than equals; for a sprite stored under several
        // names, the first one the map's iteration reaches is returned, and null if the sprite is
        // absent.
        for (final Map.Entry<String, Sprite> spriteEntry : sprites.entrySet()) {
            if (spriteEntry.getValue() == sprite) {
                return spriteEntry.getKey();
            }
        }
        return null;
    }

    public final Iterable<Sprite> getSprites() {
        return sprites.values();
    }

    public final void addStyle(final Style style) {
        // Keyed by the style's own name, so adding a second style with the same name replaces the
        // first.
        styles.put(style.getName(), style);
        ++styleChangeId;
    }

    public final Style getStyle(final String name) {
        return styles.get(name);
    }

    public final Iterable<Style> getStyles() {
        return styles.values();
    }

    /**
     * Each write raises its counter by one, so a caller that saved an earlier value detects a
     * change as inequality.
     */
    public final int getSpriteChangeId() {
        return spriteChangeId;
    }

    public final int getFontChangeId() {
        return fontChangeId;
    }

    public final int getStyleChangeId() {
        return styleChangeId;
    }
}
