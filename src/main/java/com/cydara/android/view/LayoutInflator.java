/*
 * Builds a View tree from layout XML read at run time, in the manner of the platform
 * LayoutInflater but creating widget classes by reflection. Callers give either a stream or a pull
 * parser, and either an R class (whose nested id class is read into a name-to-int map) or that map
 * directly. Every path ends in the parser overload, which walks the document, builds each element
 * through createViewByTag and createView, and nests children through addChildren. Recognized
 * attributes are set by applyAttributes, and layout parameters come from LayoutHelper.
 * Constructors sit in a static cache shared by all instances, and each constructor gets its
 * context through constructorArgs, which inflate fills and also locks on.
 */
package com.cydara.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LayoutInflator {

    private Logger logger = CuemeLogger.getLogger("com.cydara");
    private static final String mergeTag = "merge";
    /**
     * Shared by every instance. It maps the tag name as written, without package prefix, to its
     * Context constructor, so a name such as Button is resolved once per process. A later Button
     * under another prefix reuses that first entry.
     */
    private static final HashMap constructorCache = new HashMap();
    /**
     * Each inflated view class must offer a public constructor that takes only a Context, because
     * getConstructor finds nothing else.
     */
    private static final Class[] contextSignature = {Context.class};
    private LayoutInflater.Factory factory;
    private boolean cachedFlag;
    private LayoutInflater.Filter filter;
    /**
     * Single-slot argument array handed to every constructor call. inflate puts the context here
     * for the length of a parse and also synchronizes on it, so parses on one instance run one at
     * a time.
     */
    private final Object[] constructorArgs = new Object[1];
    /**
     * Created only when the system inflater has a filter. It records, per tag name, whether the
     * filter allowed the class, so a cached constructor can be re-checked without loading the
     * class again.
     */
    private HashMap filterCache;
    private Class ownerClass = null;
    /**
     * Id name-to-value map of the current inflate call, read by id, focus and layout-parameter
     * handling.
     */
    private HashMap idMap;
    private Context context;

    /**
     * Takes the factory and filter of the context's system LayoutInflater, so a factory gets first
     * try at each view and the same class filter applies. ownerClass supplies the class loader for
     * dotted tag names and is passed on for image and background lookup.
     */
    public LayoutInflator(Context context, Class clazz) {
        ownerClass = clazz;
        this.context = context;
        LayoutInflater inf = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory = inf.getFactory();
        filter = inf.getFilter();
        if (filter != null) {
            filterCache = new HashMap();
        }
        ViewHelper.setDensityName(this.context);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reads the static int fields of the nested class simply named id inside Rclass into a map,
     * e.g. a field main_list holding 7 becomes main_list→7, then parses the stream with it. If
     * several nested classes are named id, the last one found wins; with none, the map stays
     * empty. A field that cannot be read as a static int is logged and skipped.
     */
    public View inflate(InputStream inputstream, ViewGroup viewgroup, Class Rclass, boolean flag) {
        logger.debug("LayoutInflator: inflate ::  R class");
        HashMap hashmap = new HashMap();
        Class[] allClasses = Rclass.getDeclaredClasses();
        Class clazz = null;
        for (int i = 0; i < allClasses.length; i++) {
            if (allClasses[i].getSimpleName().equals("id")) {
                clazz = allClasses[i];
            }
        }
        if (clazz != null) {
            Field fields[] = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                try {
                    hashmap.put(fields[i].getName(), fields[i].getInt(null));
                } catch (Exception exception) {
                    logger.error(exception);
                }
            }
        }
        return inflate(inputstream, viewgroup, hashmap, flag);
    }

    /**
     * Wraps the stream in a namespace-aware pull parser, using the platform default charset, and
     * delegates. Null comes back only when creating the parser or setting its input fails; parse
     * errors inside the delegate surface as InflateException.
     */
    public View inflate(InputStream inputstream, ViewGroup viewgroup, HashMap hashmap, boolean flag) {
        View view;
        try {
            XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
            xmlpullparserfactory.setNamespaceAware(true);
            XmlPullParser xmlpullparser = xmlpullparserfactory.newPullParser();
            xmlpullparser.setInput((new InputStreamReader(inputstream)));
            view = inflate(xmlpullparser, viewgroup, hashmap, flag);
        } catch (XmlPullParserException e) {
            logger.error(e);
            view = null;
        }

        return view;
    }

    /**
     * Builds the same id map as the stream overload, but fields that cannot be read are skipped
     * without logging.
     */
    public View inflate(XmlPullParser xmlpullparser, ViewGroup viewgroup, Class Rclass, boolean flag) {
        HashMap hashmap = new HashMap();
        Class allClasses[] = Rclass.getDeclaredClasses();
        Class clazz = null;
        for (int i = 0; i < allClasses.length; i++) {
            if (allClasses[i].getSimpleName().equals("id")) {
                clazz = allClasses[i];
            }
        }

        if (clazz != null) {
            Field fields[] = clazz.getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                try {
                    hashmap.put(fields[j].getName(), fields[j].getInt(null));
                } catch (Exception exception1) {
                }
            }
        }

        return inflate(xmlpullparser, viewgroup, hashmap, flag);
    }

    /**
     * Returns the root when the parsed view is attached to it (and for merge); otherwise returns
     * the newly created top view.
     */
    public View inflate(XmlPullParser xmlpullparser, ViewGroup viewgroup, HashMap hashmap, boolean flag) {
        View view = viewgroup;
        synchronized (constructorArgs) {
            idMap = hashmap;
            // The attribute set is a live view of the parser, so it always describes the element
            // the parser sits on now; each view must be created right at its start tag.
            AttributeSet attributeset = Xml.asAttributeSet(xmlpullparser);
            // Whatever the slot held before is saved and put back in finally, even when the parse
            // throws.
            Context context1 = (Context) constructorArgs[0];
            constructorArgs[0] = context;
            try {
                int type;
                // Skips prolog, comments and whitespace up to the first element; reaching the end
                // of the document first means it has no element at all.
                do {
                    type = xmlpullparser.next();
                } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
                if (type != XmlPullParser.START_TAG) {
                    throw new InflateException((new StringBuilder()).append(xmlpullparser.getPositionDescription()).append(": No start tag found!").toString());
                }
                String s = xmlpullparser.getName();
                if (mergeTag.equals(s)) {
                    // merge has no view of its own, so its children go straight into the root,
                    // which must exist and must be attached to.
                    if (viewgroup == null || !flag) {
                        throw new InflateException("<merge /> can be used only with a valid ViewGroup root and attachToRoot=true");
                    }
                    addChildren(xmlpullparser, viewgroup, attributeset);
                } else {
                    View view1;
                    android.view.ViewGroup.LayoutParams layoutparams;
                    view1 = createViewByTag(s, attributeset);
                    layoutparams = null;
                    if (viewgroup != null) {
                        // Parameters are built against the root even when the view is not
                        // attached, so its layout attributes are kept. For example, a root given
                        // with flag false yields a detached view that already carries these
                        // parameters.
                        layoutparams = generateLayoutParams(viewgroup, attributeset);
                        if (!flag) {
                            view1.setLayoutParams(layoutparams);
                        }
                    }
                    // Children are built and attached before the view itself joins the root.
                    addChildren(xmlpullparser, view1, attributeset);
                    if (viewgroup != null && flag) {
                        viewgroup.addView(view1, layoutparams);
                    }
                    if (viewgroup == null || !flag) {
                        view = view1;
                    }
                }
            } catch (XmlPullParserException xmlpullparserexception) {
                // Parser errors become an unchecked InflateException with the original as cause;
                // IO errors also carry the parser position.
                InflateException inflateexception = new InflateException(xmlpullparserexception.getMessage());
                inflateexception.initCause(xmlpullparserexception);
                throw inflateexception;
            } catch (IOException ioexception) {
                InflateException inflateexception1 = new InflateException((new StringBuilder()).append(xmlpullparser.getPositionDescription()).append(": ").append(ioexception.getMessage()).toString());
                inflateexception1.initCause(ioexception);
                throw inflateexception1;
            } finally {
                constructorArgs[0] = context1;
            }
        }

        logger.debug("LayoutInflator: inflate :: Done Parsing");
        return view;
    }

    /**
     * Consumes the parser from the current element up to its matching end tag, making a view for
     * each child start tag and recursing, so grandchildren are in place before their parent is
     * added. Depth is taken before advancing, and an end tag at that depth or shallower closes the
     * element: starting at depth 2, the element's own END_TAG is at depth 2 and ends the loop.
     * Text and other events are ignored.
     */
    private void addChildren(XmlPullParser xmlpullparser, View view, AttributeSet attributeset)
            throws XmlPullParserException, IOException {
        int i = xmlpullparser.getDepth();
        while (true) {
            int j = xmlpullparser.next();
            if ((j == XmlPullParser.END_TAG && xmlpullparser.getDepth() <= i) || j == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (j == XmlPullParser.START_TAG) {
                String s = xmlpullparser.getName();
                if (mergeTag.equals(s)) {
                    throw new InflateException("<merge /> must be the root element");
                }
                View view1;
                android.view.ViewGroup.LayoutParams layoutparams;
                view1 = createViewByTag(s, attributeset);
                ViewGroup viewgroup;
                // A view that has child elements must be a ViewGroup, or this cast throws
                // ClassCastException.
                viewgroup = (ViewGroup) view;
                layoutparams = generateLayoutParams(viewgroup, attributeset);
                addChildren(xmlpullparser, view1, attributeset);
                // Added once its own subtree is complete, so siblings appear in document order.
                viewgroup.addView(view1, layoutparams);
            }
        }
    }


    /**
     * Resolves a tag to a view. The generic view tag names its class in the unprefixed class
     * attribute, and the factory gets the first chance. After that, a bare name is looked up in
     * android.webkit for WebView (in any case) or android.widget for anything else, while a dotted
     * name is loaded as written. InflateException passes through unchanged; other failures, a
     * missing class included, are wrapped with the parser position.
     */
    private View createViewByTag(String s, AttributeSet attributeset) {
        View view3 = null;
        if (s.equals("view")) {
            s = attributeset.getAttributeValue(null, "class");
        }
        try {
            if (factory != null) {
                view3 = factory.onCreateView(s, context, attributeset);
            }

            if (view3 == null) {
                if (-1 == s.indexOf('.')) {
                    if (s.equalsIgnoreCase("WebView")) {
                        view3 = createView(s, "android.webkit.", attributeset);
                    } else {
                        view3 = createView(s, "android.widget.", attributeset);
                    }
                } else {
                    view3 = createView(s, null, attributeset);
                }
            }
            return view3;
        } catch (InflateException inflateexception1) {
            throw inflateexception1;
        } catch (Exception exception) {
            InflateException inflateexception3 = new InflateException((new StringBuilder()).append(attributeset.getPositionDescription()).append(": Error inflating class ").append(s).toString());
            inflateexception3.initCause(exception);
            throw inflateexception3;
        }
    }

    /**
     * Picks the platform package for a bare widget name the same way createViewByTag does, without
     * asking the factory.
     */
    private View createWidgetView(String s, AttributeSet attributeset) {
        View view;
        if (s.equalsIgnoreCase("WebView"))
            view = createView(s, "android.webkit.", attributeset);
        else
            view = createView(s, "android.widget.", attributeset);

        return view;
    }

    /**
     * Loads or reuses the Context constructor for a class, applies the class filter, builds the
     * view with constructorArgs and sets its supported attributes. It relies on inflate having put
     * the context into constructorArgs. With a prefix, the context's class loader loads prefix
     * plus name, e.g. android.widget. and TextView give android.widget.TextView; without one,
     * ownerClass's loader loads the name as given.
     */
    public final View createView(String s, String s1, AttributeSet attributeset) {
        Object obj = (Constructor) constructorCache.get(s);
        Object obj1 = null;
        try {
            if (obj == null) {
                logger.debug("LayoutInflator: createView:: Loadclass prefix= %s classname=%s", s1, s);
                if (s1 != null)
                    obj1 = context.getClassLoader().loadClass(s1 == null ? s : (new StringBuilder()).append(s1).append(s).toString());
                else {
                    obj1 = ownerClass.getClassLoader().loadClass(s);
                }
                // A class the filter rejects on first load is never cached, so the next attempt
                // loads and checks it again.
                if (filter != null && obj1 != null && !filter.onLoadClass(((Class) (obj1))))
                    throwNotAllowed(s, s1, attributeset);
                obj = ((Class) (obj1)).getConstructor(contextSignature);
                constructorCache.put(s, obj);
            } else
            if (filter != null) {
                Boolean boolean1 = (Boolean) filterCache.get(s);
                if (boolean1 != null) {
                    if (boolean1.equals(false))
                        throwNotAllowed(s, s1, attributeset);
                    obj1 = null;
                } else {
                    if (s1 != null)
                        obj1 = context.getClassLoader().loadClass(s1 == null ? s : (new StringBuilder()).append(s1).append(s).toString());
                    else {
                        obj1 = ownerClass.getClassLoader().loadClass(s);
                    }
                    boolean flag;
                    if (obj1 != null && filter.onLoadClass(((Class) (obj1))))
                        flag = true;
                    else
                        flag = false;
                    filterCache.put(s, flag);
                    if (!flag)
                        throwNotAllowed(s, s1, attributeset);
                }
            } else {
                obj1 = null;
            }

            Object obj2 = ((Constructor) (obj)).newInstance(constructorArgs);
            Object view = (View) obj2;
            applyAttributes(view, attributeset);
            return (View) (view);
        } catch (NoSuchMethodException e) {
            InflateException inflateexception = new InflateException((new StringBuilder()).append(attributeset.getPositionDescription()).append(": Error inflating class ").append(s1 != null ? (new StringBuilder()).append(s1).append(s).toString() : s).toString());
            inflateexception.initCause(e);
            throw inflateexception;
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException leaves here unchanged despite being checked, and
            // createViewByTag then wraps it.
            throw sneakyThrow(e);
        } catch (Exception e) {
            // throwNotAllowed raises inside this try, so its InflateException lands here too and
            // is rewrapped as an inflating error with the rejection as cause. On a cache hit
            // without a filter the class is unknown here, so the message says <unknown>.
            InflateException inflateexception1 = new InflateException((new StringBuilder()).append(attributeset.getPositionDescription()).append(": Error inflating class ").append(obj1 != null ? ((Class) (obj1)).getName() : "<unknown>").toString());
            inflateexception1.initCause(e);
            throw inflateexception1;
        }
    }

    /**
     * Sets each attribute whose name exactly matches a SupportedAttributes constant. Other names
     * become NO_VAL and are skipped, as are layout_width and layout_height, which have no case
     * here. A failure is logged per attribute, so the remaining attributes still apply.
     */
    private void applyAttributes(Object target, AttributeSet set) {
        int size = set.getAttributeCount();
        for (int i = 0; i < size; i++) {
            String attr = set.getAttributeName(i);
            SupportedAttributes supportedAttr = SupportedAttributes.fromString(attr);
            try {
                switch (supportedAttr) {
                    case id:
                        ViewHelper.setId(target, set.getAttributeValue(i), idMap);
                        break;
                    case text:
                        ViewHelper.setText(target, set.getAttributeValue(i));
                        break;
                    case src:
                        ViewHelper.setImage(target, set.getAttributeValue(i), ownerClass, context);
                        break;
                    case background:
                        ViewHelper.setBackground(target, set.getAttributeValue(i), ownerClass, context);
                        break;
                    case orientation:
                        ViewHelper.setOrientation(target, set.getAttributeValue(i));
                        break;
                    // padding side codes: 1 top, 2 bottom, 3 left, 4 right, 5 all
                    case padding:
                        ViewHelper.setPadding(target, set.getAttributeValue(i), 5);
                        break;
                    case paddingBottom:
                        ViewHelper.setPadding(target, set.getAttributeValue(i), 2);
                        break;
                    case paddingLeft:
                        ViewHelper.setPadding(target, set.getAttributeValue(i), 3);
                        break;
                    case paddingRight:
                        ViewHelper.setPadding(target, set.getAttributeValue(i), 4);
                        break;
                    case paddingTop:
                        ViewHelper.setPadding(target, set.getAttributeValue(i), 1);
                        break;
                    // focus direction codes: 1 up, 2 down, 3 left, 4 right
                    case nextFocusDown:
                        ViewHelper.setFocus(target, set.getAttributeValue(i), idMap, 2);
                        break;
                    case nextFocusLeft:
                        ViewHelper.setFocus(target, set.getAttributeValue(i), idMap, 3);
                        break;
                    case nextFocusRight:
                        ViewHelper.setFocus(target, set.getAttributeValue(i), idMap, 4);
                        break;
                    case nextFocusUp:
                        ViewHelper.setFocus(target, set.getAttributeValue(i), idMap, 1);
                        break;
                    // parseBoolean gives true only for true in any case; any other text, null
                    // included, clears the flag.
                    case focusable:
                        ((View) target).setFocusable(Boolean.parseBoolean(set.getAttributeValue(i)));
                        break;
                    case focusableInTouchMode:
                        ((View) target).setFocusableInTouchMode(Boolean.parseBoolean(set.getAttributeValue(i)));
                        break;
                    case scaleType:
                        ViewHelper.setScaleType(target, set.getAttributeValue(i));
                        break;
                    case adjustViewBounds:
                        // Passes the raw attribute name, so the setter found by reflection is
                        // setAdjustViewBounds.
                        setBooleanMethod(target, attr, set.getAttributeValue(i));
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                logger.error(e);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Calls a public setter named after the attribute, skipping margin and relative-layout
     * attributes. It tries set<Name>(boolean) for true/false values, then set<Name>(String), then
     * set<Name>(int) with a trailing px removed: maxWidth="20px" calls setMaxWidth(20). A missing
     * setter is logged at debug level; parse and invoke failures are logged as errors.
     */
    private void applyDefaultAttribute(Object target, String attr, String value) {
        try {
            if (LayoutHelper.MarginLayoutAttributes.fromString(attr) != LayoutHelper.MarginLayoutAttributes.NO_VAL ||
                    LayoutHelper.RelativeLayoutAttributes.fromString(attr) != LayoutHelper.RelativeLayoutAttributes.NO_VAL) {
                return;
            }
            Method method = null;
            String capitalAttr = attr.substring(0, 1).toUpperCase() + attr.substring(1);
            String methodName = "set" + capitalAttr;

            if (value != null && (value.toLowerCase().equals("true") || value.toLowerCase().equals("false"))) {
                try {

                    method = target.getClass().getMethod(methodName, Boolean.TYPE);
                    method.invoke(target, Boolean.parseBoolean(value));
                    return;
                } catch (NoSuchMethodException nm) {

                }
            }
            try {
                method = target.getClass().getMethod(methodName, String.class);
            } catch (NoSuchMethodException ex) {

            }
            if (method != null) {
                method.invoke(target, value);
            } else {
                try {
                    method = target.getClass().getMethod(methodName, Integer.TYPE);
                } catch (NoSuchMethodException ex) {

                }
                if (method != null) {
                    if (value.endsWith("px")) {
                        value = value.substring(0, value.length() - 2);
                    }

                    method.invoke(target, Integer.parseInt(value));
                    logger.debug("LayoutInflator: handleDefaultAttr :: Executed Method with int param :: %s", methodName);
                } else {
                    logger.debug("LayoutInflator: handleDefaultAttr :: No Method for attr : %s", attr);
                }
            }
        } catch (Exception e) {
            logger.error("LayoutInflator: handleDefaultAttr :: default block exception:", e);
        }
    }

    /**
     * Calls a public set<Name>(boolean) only when the value is true or false in any case. Other
     * values, a missing setter or a failed call change nothing and report nothing.
     */
    public void setBooleanMethod(Object target, String attr, String strBool) {
        String capitalAttr = attr.substring(0, 1).toUpperCase() + attr.substring(1);
        String methodName = "set" + capitalAttr;
        Method method = null;
        Boolean bool;
        if (strBool != null && (strBool.toLowerCase().equals("true") || strBool.toLowerCase().equals("false"))) {
            try {
                bool = Boolean.parseBoolean(strBool);
                method = target.getClass().getMethod(methodName, Boolean.TYPE);
                method.invoke(target, bool);

            } catch (Exception e) {

            }
        }

    }


    /**
     * The message names the full class, prefix plus name when a prefix is given.
     */
    private static void throwNotAllowed(String name, String prefix, AttributeSet attrs)
            throws InflateException {
        throw new InflateException((new StringBuilder()).append(attrs.getPositionDescription()).append(": Class not allowed to be inflated ").append(prefix == null ? name : (new StringBuilder()).append(prefix).append(name).toString()).toString());
    }


    /**
     * Delegates to LayoutHelper with the id map of the current inflate call.
     */
    private android.view.ViewGroup.LayoutParams generateLayoutParams(ViewGroup parent, AttributeSet set) {
        return LayoutHelper.createLayoutParams(parent, set, idMap);
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e), so the
        // compiler sees that branch end. The cast to T is unchecked, so it never fails at run
        // time.
        throw (T) thrown;
    }
}
