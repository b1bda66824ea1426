/*
 * Builds a widget tree from tag callbacks. Opening widget, tooltip, menupopup and popup tags
 * create a widget and push it, together with a flag telling whether its @BindAutoInit methods
 * should run. The matching closing tag pops the widget, runs those methods if flagged, and
 * attaches it to the widget below as a child, tooltip, menu popup or popup. Layout, field and
 * method tags act by reflection through the binder on the top widget, its constraint, or the most
 * recently created layout. The first widget becomes rootWidget, which the caller reads once
 * parsing ends.
 */
package app.engine;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Quat;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.ILayout;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Reflection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class WidgetTagParser implements ITagParser
{
    /**
     * Has its own empty theme; widgets, layouts and field values are created against it, and it
     * supplies the assets for textures and nested xml files.
     */
    private final UI                ui;
    private final ReflectBinder     binder;
    /**
     * Set from the first opening tag, which must be a widget tag; as the bottom of the stack it is
     * never attached to a parent.
     */
    public Widget                   rootWidget;
    /**
     * Widgets whose closing tag has not been seen yet; the top receives field, method and layout
     * tags, and the entry below it becomes its parent on close.
     */
    private final Array<Widget>     widgetStack = new Array<Widget>();
    /**
     * Parallel to widgetStack and pushed and popped together with it, holding one flag per open
     * widget.
     */
    private final Array<Boolean>    autoInitStack = new Array<Boolean>();
    
    /**
     * Set by the most recent layout tag; field and method tags under a layout tag act on it even
     * if the top widget has changed since.
     */
    private ILayout                 currentLayout;
    
    
    public WidgetTagParser(final AssetManager assets,
            final ReflectBinder binder)
    {
        super();
        this.ui = new UI(new Theme(), assets);
        this.binder = binder;
    }
    
    
    @Override
    public final Class[] getAttributeClasses()
    {
        return new Class[] {UiIO.Attribute.class};
    }
    
    
    @Override
    public final void parseEnd()
    {
        // nothing
    }
    
    
    /**
     * A classId starting with '.' is relative to the engine ui package. For example, ".Button"
     * with package0 "widget" becomes "com.ixledex.ui.widget.Button". Null and full names are
     * returned unchanged.
     */
    private static final String prefixPackage(
            final String package0,
            final String classId)
    {
        String id = classId;
        // The null check must come first; an empty classId throws from charAt(0).
        if((id != null) && (id.charAt(0) == '.'))
        {
            id = "com.ixledex.ui." + package0 + id;
        }
        
        return id;
    }
    
    
    /**
     * Converts attribute text into a value of cls. The literal text null yields null for any class
     * before the type is checked. Enums use the exact constant name, and valueOf throws
     * IllegalArgumentException when nothing matches; any unlisted class throws a RuntimeException.
     * attrib matters only for Size and Insets, where it decides pixel scaling.
     */
    @SuppressWarnings("unchecked")
    protected static final Object parseValue(final String value,
            final Class<?> cls,
            final UI ui,
            final String attrib)
    {
        if("null".equals(value))
        {
            return null;
        }
        else if(cls == String.class)
        {
            return value;
        }
        else if((cls == boolean.class) || (cls == Boolean.class))
        {
            return ParserUtils.parseBool(value);
        }
        else if((cls == short.class) || (cls == Short.class))
        {
            return (short)ParserUtils.parseInt(value);
        }
        else if((cls == int.class) || (cls == Integer.class))
        {
            return ParserUtils.parseInt(value);
        }
        else if((cls == float.class) || (cls == Float.class))
        {
            return ParserUtils.parseFloat(value);
        }
        else if(cls == Point.class)
        {
            final Vec2i v2 = TagUtil.parseVec2i(value);
            return new Point(v2.x, v2.y);
        }
        else if(cls == Vec2.class)
        {
            return TagUtil.parseVec2(value);
        }
        else if(cls == Vec3.class)
        {
            return TagUtil.parseVec3(value);
        }
        else if(cls == Vec4.class)
        {
            return TagUtil.parseVec4(value);
        }
        else if(cls == Quat.class)
        {
            final Vec4 v4 = TagUtil.parseVec4(value);
            return new Quat(v4.x, v4.y, v4.z, v4.w);
        }
        else if(cls == Size.class)
        {
            final Vec2i v2 = TagUtil.parseVec2i(value);
            // For size, minSize or maxSize, a parsed width of 100 and height of -1 becomes
            // UI.scale(100) by -1: only positive components are scaled, so zero and negative
            // markers pass through.
            if(WidgetTagParser.needsScale(attrib))
            {
                if(v2.x > 0)
                {
                    v2.x = UI.scale(v2.x);
                }
                if(v2.y > 0)
                {
                    v2.y = UI.scale(v2.y);
                }
            }
            return new Size(v2.x, v2.y);
        }
        else if(cls == Color4.class)
        {
            Object color = null;
            
            // Named colors are cloned so that changing the result leaves the shared constant
            // alone; the default branch parses the text as a color value.
            switch(UiIO.ColorName.fromName(value))
            {
                case black:
                {
                    color = Color4.BLACK.clone();
                    break;
                }
                
                case blue:
                {
                    color = Color4.BLUE.clone();
                    break;
                }
                
                case cyan:
                {
                    color = Color4.CYAN.clone();
                    break;
                }
                
                case darkGrey:
                {
                    color = Color4.DARK_GREY.clone();
                    break;
                }
                
                case green:
                {
                    color = Color4.GREEN.clone();
                    break;
                }
                
                case grey:
                {
                    color = Color4.GREY.clone();
                    break;
                }
                
                case lightGrey:
                {
                    color = Color4.LIGHT_GREY.clone();
                    break;
                }
                
                case magenta:
                {
                    color = Color4.MAGENTA.clone();
                    break;
                }
                
                case red:
                {
                    color = Color4.RED.clone();
                    break;
                }
                
                case transparent:
                {
                    color = Color4.TRANSPARENT.clone();
                    break;
                }
                
                case white:
                {
                    color = Color4.WHITE.clone();
                    break;
                }
                
                case yellow:
                {
                    color = Color4.YELLOW.clone();
                    break;
                }
                
                default:
                {
                    color = TagUtil.parseColor4(value);
                    break;
                }
            }
            
            return color;
        }
        else if(cls == Sprite.class)
        {
            // A sprite given as text is the whole texture found under that asset path, with no
            // area or borders.
            final Texture texture = ui.getAssets().textures.get(value);
            final Sprite sprite = new Sprite(texture);
            return sprite;
        }
        else if(cls == Insets.class)
        {
            final Vec4i v4 = TagUtil.parseVec4i(value);
            // Unlike Size, all four inset components are scaled, whatever their sign.
            if(WidgetTagParser.needsScale(attrib))
            {
                return new Insets(UI.scale(v4.x),
                        UI.scale(v4.y),
                        UI.scale(v4.z),
                        UI.scale(v4.w));
            }
            else
            {
                return new Insets(v4.x, v4.y, v4.z, v4.w);
            }
        }
        else if(cls == Stream.class)
        {
            return new Stream(value);
        }
        else if(cls.isEnum())
        {
            return Enum.valueOf((Class)cls, value);
        }
        else
        {
            throw new RuntimeException("Class not recognized: " + cls);
        }
    }
    
    
    /**
     * True only for the exact names size, minSize, maxSize and insets; case matters.
     */
    private static final boolean needsScale(final String attrib)
    {
        if((("size".equals(attrib)) || ("minSize".equals(attrib)) ||
                ("maxSize".equals(attrib)) || ("insets".equals(attrib))))
        {
            
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public final void parseTagEnd(final Enum tag,
            final TagAttributes attributes)
    {
        switch((UiIO.Tag)tag)
        {
            case widget:
            case tooltip:
            case menupopup:
            case popup:
            {
                // Both stacks are popped first, so the peek below sees this widget's parent.
                final Widget widget = this.widgetStack.pop();
                boolean autoInit = this.autoInitStack.pop();
                
                // Auto-init runs at the closing tag, after every child has already been created,
                // initialized and attached, so these methods see the finished subtree.
                if(autoInit)
                {
                    for(Method m: Reflection.findMethodWithAnnotation(widget.getClass(), BindAutoInit.class))
                    {
                        try
                        {
                            Reflection.invoke(widget, m);
                        }
                        catch(SecurityException | IllegalAccessException
                                | IllegalArgumentException
                                | InvocationTargetException e)
                        {
                            // A failing method is logged and the loop continues with the next one.
                            Log.printStack(e);
                        }
                    }
                }
                
                // An empty stack means this was the root; it stays unattached and is reached
                // through rootWidget.
                if(!this.widgetStack.isEmpty())
                {
                    final Widget parent = this.widgetStack.peek();
                    
                    switch((UiIO.Tag)tag)
                    {
                        case widget:
                        {
                            // Children are added by calling a method named add by reflection, so
                            // it is resolved on the parent's actual class.
                            this.binder.invokeMethod(parent, "add", widget);
                            break;
                        }
                        
                        case tooltip:
                        {
                            parent.setTooltip(widget);
                            break;
                        }
                        
                        case menupopup:
                        {
                            // The widget must be a MenuPopup, or the cast throws.
                            parent.setMenuPopup((MenuPopup)widget);
                            break;
                        }
                        
                        case popup:
                        {
                            parent.setPopup(widget);
                            break;
                        }
                        
                        default:
                        {
                            break;
                        }
                    }
                }
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    
    @Override
    public final void parseTagContains(final Enum tag, final TagContains contains)
    {
        // nothing
    }
    
    
    @Override
    public final void parseTag(final Enum te, final TagAttributes attributes)
    {
        switch((UiIO.Tag)te)
        {
            case widget:
            case tooltip:
            case menupopup:
            case popup:
            {
                // Short names such as .Button are expanded into the widget package before the
                // compatibility name lookup.
                final String className =
                        Serializer.classNameForCompatibility(prefixPackage("widget",
                                attributes.getAttribValueAsString(UiIO.Attribute.classId)));
                        
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                
                if(className == null)
                {
                    throw new RuntimeException("missing classId attribute");
                }
                else
                {
                    final Class cls = this.binder.loadClass(className);
                    
                    final WidgetXml ann =
                            (WidgetXml)cls.getAnnotation(WidgetXml.class);
                    boolean autoInit = true; // call @BindAutoInit methods after class was initialized
                    final Widget widget;
                    // The root, and any class without @WidgetXml, is created directly. A nested
                    // annotated class is instead read from its own xml file with the same assets
                    // and binder, and its auto-init is skipped.
                    if((this.widgetStack.isEmpty()) || (ann == null))
                    {
                        widget =
                                (Widget)this.binder.createInstance(cls,
                                        this.ui,
                                        null);
                    }
                    else
                    {
                        autoInit = false; // initialize by xml
                        
                        try
                        {
                            final String xmlFile = ann.value();
                            final Stream s = new Stream(xmlFile);
                            widget =
                                    (Widget)UiIO.readWithContext(s,
                                            this.ui.getAssets(),
                                            this.binder);
                        }
                        catch(IOException e)
                        {
                            // A read failure aborts the parse as an unchecked exception.
                            throw new RuntimeException(e);
                        }
                    }
                    
                    if(name != null)
                    {
                        widget.setName(name);
                    }
                    
                    if(this.widgetStack.isEmpty())
                    {
                        // Only a widget tag may be the root; a tooltip, menupopup or popup there
                        // throws.
                        if(te == UiIO.Tag.widget)
                        {
                            this.rootWidget = widget;
                        }
                        else
                        {
                            throw new RuntimeException("Root must be a widget");
                        }
                    }
                    
                    // Pushed after naming, so field and method tags inside this element target it.
                    this.widgetStack.push(widget);
                    this.autoInitStack.push(autoInit);
                }
                break;
            }
            
            case layout:
            {
                // A layout tag needs an open widget and sets the layout on the top one through
                // setLayout by reflection.
                final Widget widget = this.widgetStack.peek();
                final String className =
                        Serializer.classNameForCompatibility(prefixPackage("layout",
                                attributes.getAttribValueAsString(UiIO.Attribute.classId)));
                        
                @SuppressWarnings("unchecked")
                final Class<ILayout> cls = this.binder.loadClass(className);
                final ILayout layout =
                        (ILayout)this.binder.createInstance(cls, this.ui, null);
                this.binder.invokeMethod(widget, "setLayout", layout);
                this.currentLayout = layout;
                break;
            }
            
            case field:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String value = attributes.getAttribValueAsString(UiIO.Attribute.value);
                
                // The tag from getTagAt(1) picks the receiver: a widget-like tag targets the top
                // widget, constraint targets that widget's Constraint, and layout targets the last
                // created layout. Other tags are ignored.
                final UiIO.Tag t =
                        (UiIO.Tag)attributes.getTagAt(1);
                        
                switch(t)
                {
                    case widget:
                    case popup:
                    case menupopup:
                    case tooltip:
                    {
                        final Widget widget = this.widgetStack.peek();
                        // The binder converts the text to the property's type and is also given
                        // the UI.
                        this.binder.setPropertyFromText(widget,
                                name,
                                value,
                                this.ui);
                        break;
                    }
                    
                    case constraint:
                    {
                        final Widget widget = this.widgetStack.peek();
                        final Constraint c = widget.getConstraint();
                        // Constraint fields go to the object that getConstraint returns for the
                        // top widget.
                        this.binder.setPropertyFromText(c, name, value, this.ui);
                        break;
                    }
                    
                    case layout:
                    {
                        final ILayout layout = this.currentLayout;
                        this.binder.setPropertyFromText(layout,
                                name,
                                value,
                                this.ui);
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            
            case method:
            {
                final String name = attributes.getAttribValueAsString(UiIO.Attribute.name);
                final String value = attributes.getAttribValueAsString(UiIO.Attribute.value);
                
                // Receivers are chosen as for field tags, but the raw value text is passed to the
                // method with that name instead of setting a property.
                final UiIO.Tag t =
                        (UiIO.Tag)attributes.getTagAt(1);
                        
                switch(t)
                {
                    case widget:
                    case popup:
                    case menupopup:
                    case tooltip:
                    {
                        final Widget widget = this.widgetStack.peek();
                        this.binder.invokeMethod(widget, name, value);
                        break;
                    }
                    
                    case constraint:
                    {
                        final Widget widget = this.widgetStack.peek();
                        final Constraint c = widget.getConstraint();
                        this.binder.invokeMethod(c, name, value);
                        break;
                    }
                    
                    case layout:
                    {
                        final ILayout layout = this.currentLayout;
                        this.binder.invokeMethod(layout, name, value);
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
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
        // Maps tag text to UiIO.Tag; every callback casts its tag to that enum.
        return UiIO.Tag.fromName(value);
    }
}
