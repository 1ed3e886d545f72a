package dorriria.xml;

import dorriria.util.StringUtil;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The declarations read from the XML files of an element's meta directory.
 * <p>
 * The root element names the class (dorriria-module: ModuleXml.DorririaModule). Attributes and child elements fill
 * the public fields of the dashed form of their names (a field named after a Java keyword ends in '_'); a list field
 * collects the repeated child elements named by its singular, or by its {@link Tag}.
 */
public abstract class Xml {

    /** The name of the child elements a list field collects, where its own name cannot give it. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Tag {
        String value();
    }

    private static final Class<?>[] ROOTS = { ModuleXml.class, ComponentXml.class };

    public static Xml deserialize(File f) throws Exception {
        if (!f.isFile()) {
            throw new Exception("file does not exist");
        }
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        parser.setErrorHandler(new DefaultHandler()); // reports by exception only
        Element root = parser.parse(f).getDocumentElement();
        String className = StringUtil.camelCaseFromDashed("-" + root.getTagName());
        for (Class<?> c : ROOTS) {
            for (Class<?> r : c.getClasses()) {
                if (r.getSimpleName().equals(className) && Xml.class.isAssignableFrom(r)) {
                    return (Xml) read(root, r);
                }
            }
        }
        throw new Exception("unknown root element <" + root.getTagName() + ">");
    }

    private static Object read(Element e, Class<?> c) throws Exception {
        Object r = c.getConstructor().newInstance();
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            Field f = field(c, a.getName());
            if (f == null || !isValue(f)) {
                throw new Exception("unknown attribute '" + a.getName() + "' of <" + e.getTagName() + ">");
            }
            f.set(r, value(f, a.getValue()));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) n;
            Field f = listField(c, child.getTagName());
            if (f != null) {
                Class<?> type = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) f.get(r);
                list.add(read(child, type));
                continue;
            }
            f = field(c, child.getTagName());
            if (f == null || isValue(f) || f.getType() == List.class) {
                throw new Exception("unknown element <" + child.getTagName() + "> in <" + e.getTagName() + ">");
            }
            f.set(r, read(child, f.getType()));
        }
        return r;
    }

    /** @return true for a field an attribute fills */
    private static boolean isValue(Field f) {
        return f.getType() == String.class || f.getType() == boolean.class || f.getType() == Boolean.class;
    }

    private static Object value(Field f, String value) throws Exception {
        if (f.getType() == String.class) {
            return value;
        }
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new Exception("'" + StringUtil.camelCaseToDashed(f.getName()) + "' must be true or false, got: "
                    + value);
        }
        return Boolean.valueOf(value);
    }

    /** the field of the dashed name */
    private static Field field(Class<?> c, String name) {
        String fieldName = StringUtil.camelCaseFromDashed(name);
        for (Field f : c.getFields()) {
            if (f.getName().equals(fieldName) || f.getName().equals(fieldName + "_")) {
                return f;
            }
        }
        return null;
    }

    /** the list field collecting elements of the name */
    private static Field listField(Class<?> c, String name) {
        for (Field f : c.getFields()) {
            if (f.getType() == List.class && name.equals(elementName(f))) {
                return f;
            }
        }
        return null;
    }

    private static String elementName(Field list) {
        Tag tag = list.getAnnotation(Tag.class);
        if (tag != null) {
            return tag.value();
        }
        String n = list.getName();
        n = n.endsWith("ies") ? n.substring(0, n.length() - 3) + "y" : n.substring(0, n.length() - 1);
        return StringUtil.camelCaseToDashed(n);
    }

    /** An XML file declaring repositories and the modules whose declarations it uses. */
    public static class DorriRiaRoot extends Xml {
        public List<Repository> repositories = new ArrayList<Repository>();
        public List<Using> usings = new ArrayList<Using>();
    }

    /** The declaration of an element. */
    public static class DorriRiaElement extends DorriRiaRoot {
        public List<Configuration> configurations = new ArrayList<Configuration>();
    }

    /** Selects an element from a repository (the source). */
    public static class Select {
        public String source;
        public String org;
        public String name;
        public String version;
        public String branch;
        public String revision;
    }

    /** Selects an element for configurations, in a scope, mapping configurations. */
    public static class SelectAndMap extends Select {
        public String confs;
        public String scope;
        public String mapping;
    }

    /** Uses the repositories of a module's declaration, or of its build declaration. */
    public static class Using extends Select {
        public boolean build;

        public boolean isBuild() {
            return build;
        }
    }

    public static class Repository {
        public String name;
        public String type;
        public String url;
        public String org;
    }

    public static class Configuration {
        public String name;
        public String aliases;
        public Boolean useInName;
        public String suffix;
    }

    /** A builder module, with the properties given to it. */
    public static class Builder extends Select {
        @Tag("property")
        public List<Property> propertiesList = new ArrayList<Property>();
    }

    public static class Property {
        public String key;
        public String value;
        public String confs;

        public String getValue() {
            return value;
        }
    }
}
