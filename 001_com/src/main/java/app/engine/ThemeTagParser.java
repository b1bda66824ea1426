/*
 * Builds a UI theme from tag callbacks: opening tags register fonts, styles and sprites on the
 * theme of the parser's own UI, and each field tag appends a rule to the style opened last. Tags
 * depend on the ones before them. A theme tag sets the base path that later sprite urls are joined
 * onto, a style can copy the rules of a style registered earlier, and field tags need a preceding
 * style tag. Closing tags and tag contents are ignored, and parseEnd only forgets the open style.
 */
package app.engine;

import com.ixledex.font.IFont;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;

public final class ThemeTagParser implements ITagParser
{
    /**
     * Resolves font class names to classes and creates font instances from them, passing the UI
     * and the tag's value text.
     */
    private final ReflectBinder binder;
    /**
     * Set by the theme tag and null before it; while it is null, sprite urls are used as given.
     */
    private String              spriteBasePath;
    private UI                  ui;
    /**
     * Target of field tags; null before the first style tag and again after parseEnd, so field
     * tags must come after a style tag.
     */
    private ThemedStyle         currentStyle;
    
    
    public ThemeTagParser(final AssetManager assets,
            final Theme defaultTheme)
    {
        super();
        this.binder = new ReflectBinder();
        // Fonts, styles and sprites go onto this UI's theme, which is created with the given
        // default theme and asset manager.
        this.ui = new UI(defaultTheme, assets);
    }
    
    
    @Override
    public final Class[] getAttributeClasses()
    {
        return new Class[] {UiIO.Attribute.class};
    }
    
    
    @Override
    public final void parseEnd()
    {
        // Only the open style is cleared; the UI, its theme and the sprite base path keep their
        // values.
        this.currentStyle = null;
    }
    
    
    @Override
    public final void parseTagEnd(final Enum tag,
            final TagAttributes attributes)
    {
        // nothing
    }
    
    
    @Override
    public final void parseTagContains(final Enum tag,
            final TagContains contains)
    {
        // nothing
    }
    
    
    @Override
    public final void parseTag(final Enum te, final TagAttributes attributes)
    {
        switch((UiIO.Tag)te)
        {
            case theme:
            {
                // Kept for the sprite tags that follow, whose url is joined onto it.
                this.spriteBasePath = attributes.getAttribValueAsString(UiIO.Attribute.spritePath);
                break;
            }
            
            case font:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String fontClass = attributes.getAttribValueAsString(UiIO.Attribute.classId);
                final String id = Serializer.classNameForCompatibility(fontClass);
                final String value = attributes.getAttribValueAsString(UiIO.Attribute.value);
                final String size = attributes.getAttribValueAsString(UiIO.Attribute.size);
                // The classId goes through the compatibility name lookup, and the loaded class is
                // instantiated with the UI and the value attribute; with no class name the font is
                // null but is still registered under its name.
                final IFont font =
                        id != null ? (IFont)this.binder.createInstance(
                        this.binder.loadClass(id),
                        this.ui,
                        value) : null;
                        
                // Size is applied only when a font was created, so a size without a class name has
                // no effect.
                if((size != null) && (id != null))
                {
                    font.setFontSize(ParserUtils.parseInt(size));
                }
                
                this.ui.getTheme().addFont(name, font);
                
                break;
            }
            
            case style:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String extend = attributes.getAttribValueAsString(UiIO.Attribute.with);
                // Every style tag starts a new style and makes it the target of the field tags
                // that follow.
                this.currentStyle = new ThemedStyle(name);
                
                if(extend != null)
                {
                    final Style style = this.ui.getTheme().getStyle(extend);
                    if(style != null)
                    {
                        if(style instanceof ThemedStyle)
                        {
                            final ThemedStyle s = (ThemedStyle)style;
                            // Extending copies the base style's rules as they are now, so rules
                            // added to the base later are not seen; a base that is missing or is
                            // not a ThemedStyle contributes nothing.
                            this.currentStyle.rules.addAll(s.rules);
                        }
                    }
                }
                
                // The style is registered before its field tags are read, so its rule list keeps
                // growing after it is in the theme.
                this.ui.getTheme().addStyle(this.currentStyle);
                break;
            }
            
            case sprite:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String spritePath = attributes.getAttribValueAsString(UiIO.Attribute.url);
                final String size = attributes.getAttribValueAsString(UiIO.Attribute.size);
                final String area = attributes.getAttribValueAsString(UiIO.Attribute.area);
                final String border = attributes.getAttribValueAsString(UiIO.Attribute.scale9);
                
                final String sheetPath;
                if(this.spriteBasePath != null)
                {
                    // With a base path, the url is resolved relative to it through Stream;
                    // otherwise the url itself is the texture key.
                    sheetPath = new Stream(this.spriteBasePath, spritePath).getPath();
                }
                else
                {
                    sheetPath = spritePath;
                }
                
                // Width and height stay -1 when no size attribute is given.
                int width = -1;
                int height = -1;
                
                if(size != null)
                {
                    final Vec2i vi = TagUtil.parseVec2i(size);
                    width = vi.x;
                    height = vi.y;
                }
                
                // Texture coordinates default to 0,0 to 1,1, the whole texture, unless an area
                // supplies u, v, u2 and v2.
                float u = 0;
                float v = 0;
                float u2 = 1;
                float v2 = 1;
                
                if(area != null)
                {
                    Vec4 v4;
                    v4 = TagUtil.parseVec4(area);
                    u = v4.x;
                    v = v4.y;
                    u2 = v4.z;
                    v2 = v4.w;
                }
                
                // Scale-9 borders start as default Insets and take the four parsed components in
                // order when a scale9 attribute is present.
                final Insets scale9 = new Insets();
                if(border != null)
                {
                    final Vec4i v4 = TagUtil.parseVec4i(border);
                    scale9.set(v4.x, v4.y, v4.z, v4.w);
                }
                
                // The texture is looked up among the asset textures by the resolved sheet path.
                final Sprite sprite =
                        new Sprite(this.ui.getAssets().textures.get(sheetPath),
                        width,
                        height,
                        u,
                        v,
                        u2,
                        v2,
                        scale9);
                this.ui.getTheme().addSprite(name, sprite);
                break;
            }
            
            case field:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String value = attributes.getAttribValueAsString(UiIO.Attribute.value);
                final String type = attributes.getAttribValueAsString(UiIO.Attribute.sprite);
                // The sprite attribute is passed as the rule's type.
                this.currentStyle.rules.add(new ThemedStyle.Rule(name, value, type));
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    
    @Override
    public final Enum getTag(final String value)
    {
        // Tag names map onto the UiIO.Tag enum, and parseTag casts its tag to that enum.
        return UiIO.Tag.fromName(value);
    }
}
