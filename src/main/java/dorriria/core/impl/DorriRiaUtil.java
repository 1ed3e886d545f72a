/*
 * Static helpers shared by the core: they read repository data, parse descriptor XML and
 * configuration expressions, map element types to descriptor file names and detect a project
 * directory's element type. Failures from the repository, the XML reader and the configuration
 * parser are rethrown as DorriRiaException with a message naming the offending input, so callers
 * handle one exception type. configureProperties ties parsing and evaluation together by keeping
 * only the properties whose configuration expression holds for the given set.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfExprException;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.conf.Parser;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.PathJanitor;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class DorriRiaUtil
{
    public static String getHeadRevision(AbstractSourceRepository repo) throws DorriRiaException
    {
        try
        {
            return repo.getHeadRevision();
        }
        catch (RepositoryPluginException e)
        {
            throw DorriRiaException.wrapPluginException("Could not fetch head revision of '" + repo.getUri() + "'", e);
        }
    }

    /**
     * Any exception from deserialization, not only I/O errors, becomes a problem whose message
     * starts with the file's display path from the janitor.
     */
    public static Xml parseXml(PathJanitor janitor, File f) throws DorriRiaException
    {
        try
        {
            return Xml.deserialize(f);
        }
        catch (Exception e)
        {
            throw DorriRiaException.newProblem(janitor.formatAsDisplayPath(f) + " : " + e.getMessage());
        }
    }

    /**
     * Repositories that are not source repositories, and source repositories whose getFileFilter
     * returns null, both fall back to FileUtil.FILEFILTER_ALL.
     */
    public static FileFilter getFileFilter(IRepository repo)
    {
        if (!(repo instanceof AbstractSourceRepository))
            return FileUtil.FILEFILTER_ALL;
        AbstractSourceRepository srepo = (AbstractSourceRepository) repo;
        FileFilter r = srepo.getFileFilter();
        if (r == null)
            r = FileUtil.FILEFILTER_ALL;
        return r;
    }

    public static final String FILENAME_CMP_DECL = "component.xml";
    public static final String FILENAME_CMP_BUILD = "component-assembly.xml";
    public static final String FILENAME_MOD_DECL = "module.xml";
    public static final String FILENAME_MOD_BUILD = "module-build.xml";

    /**
     * The throw after the switch is reached only for an ElementType constant that neither case
     * handles.
     */
    public static String elementType2xmlName(ElementType elementType)
    {
        switch (elementType)
        {
        case component:
            return FILENAME_CMP_DECL;
        case module:
            return FILENAME_MOD_DECL;
        }
        throw new Error("!");
    }

    public static String elementType2buildXmlName(ElementType elementType)
    {
        switch (elementType)
        {
        case component:
            return FILENAME_CMP_BUILD;
        case module:
            return FILENAME_MOD_BUILD;
        }
        throw new Error("!");
    }

    
    /**
     * Only the meta subdirectory is inspected; when both component.xml and module.xml exist the
     * component wins, and a directory with neither is rejected with its canonical path in the
     * message.
     */
    public static ElementType determineElementType(File directory) throws DorriRiaException
    {
        File metaDir = new File(directory, "meta");
        if (new File(metaDir, FILENAME_CMP_DECL).isFile())
        {
            return ElementType.component;
        }
        else if (new File(metaDir, FILENAME_MOD_DECL).isFile())
        {
            return ElementType.module;
        }
        else
        {
            throw DorriRiaException.newProblem("Not an dorriria directory: " + FileUtil.canonicalFile(directory));
        }
    }

    /**
     * Falls back to default_ when Scope.get finds nothing for the name and returns null.
     */
    public static Scope getScope(String name, Scope default_)
    {
        Scope r = Scope.get(name);
        if (r == null)
        {
            r = default_;
        }
        return r;
    }

    /**
     * Only a null string yields default_ without parsing; an empty or malformed string still goes
     * to the parser and may raise a problem.
     */
    public static ConfMapping parseMapping(String mapping, ConfMapping default_) throws DorriRiaException
    {
        if (mapping == null)
        {
            return default_;
        }
        else
        {
            try
            {
                return Parser.parseConfMapping(mapping);
            }
            catch (ConfExprException e)
            {
                throw DorriRiaException.newProblem("Invalid mapping '" + mapping + "' - " + e.getMessage());
            }
        }
    }

    public static ConfExpr parseConfExpr(String expr) throws DorriRiaException
    {
        try
        {
            return Parser.parseConfExpr(expr);
        }
        catch (ConfExprException e)
        {
            throw DorriRiaException.newProblem("Invalid expr '" + expr + "' - " + e.getMessage());
        }
    }

    public static boolean evaluateConfExpr(String expr, ConfSet confs) throws DorriRiaException
    {
        ConfExpr r = parseConfExpr(expr);
        return r.evaluate(confs);
    }

    public static ConfSet parseConfSet(String confSet) throws DorriRiaException
    {
        try
        {
            return Parser.parseConfSet(confSet);
        }
        catch (ConfExprException e)
        {
            throw DorriRiaException.newProblem("Invalid mapping '" + confSet + "' - " + e.getMessage());
        }
    }

    /**
     * For each property in list order the expression is parsed and evaluated against the
     * configuration, and put is called only on a match; with three properties evaluating true,
     * false, true, the first and third are put. The map passed in is filled and the same map is
     * returned.
     */
    public static IPropertyMap configureProperties(IPropertyMap r, ConfSet configuration, List<Xml.Property> propList)
            throws DorriRiaException
    {
        for (Xml.Property p : propList)
        {
            if (evaluateConfExpr(p.confs, configuration))
            {
                r.put(p.key, p.getValue());
            }
        }
        return r;
    }
}
