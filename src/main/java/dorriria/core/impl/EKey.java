/*
 * Holds the identity of an element in final fields for type, universe, organisation, name and
 * version, and serves as a map key through its field-wise equals and hashCode. Factory methods
 * build keys from a project directory named org-name, from explicit tags, or from branch and
 * revision, and the with methods return new keys instead of changing this one. Formatting methods
 * compose display names from the parts, and asLibraryPath turns the version into a directory
 * layout below a library folder.
 */
package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.core.util.DorriRiaException;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;

/**
 * A key for an Element to identify it uniquely within a context (like a JVM).
 * <p>
 * Full names are indicated like this, observing upper and lower case:
 * 
 * <pre>
 * [universe]/[org]-[name]-[version]
 * </pre>
 */
public class EKey implements IElementKey
{
   public final ElementType type;
   public final String universe;
   public final String org;
   public final String name;
   public final Version version;

   /**
    * A null type is detected from the directory's meta files; the directory name supplies org and
    * name and the version is the tag working, so a directory acme-tools gives universe dorriria,
    * org acme, name tools, tag working.
    */
   public static EKey newWorkingKey(ElementType type, File projectDir) throws DorriRiaException
   {
      if (type == null)
         type = DorriRiaUtil.determineElementType(projectDir);

      return newVersionedFromFullname(type, projectDir.getName(), "working");
   }

   /**
    * The name is split on every hyphen and exactly two parts are required, so acme-web-ui (three
    * parts) and a name without any hyphen are both rejected.
    */
   public static EKey newVersionedFromFullname(ElementType type, String org_name, String version)
           throws DorriRiaException
   {
      String ss[] = org_name.split("-");
      if (ss.length != 2)
         throw DorriRiaException.newProblem("Expected form of dorriria project directories is [org]-[name], got: "
                 + org_name);
      return newVersioned(type, "dorriria", ss[0], ss[1], version);
   }

   public static EKey newRevision(ElementType type, String universe, String org, String name, String branch,
           String revision) throws DorriRiaException
   {
      return new EKey(type, universe, org, name, Version.newRevision(branch, revision));
   }

   public static EKey newVersioned(ElementType type, String universe, String org, String name, String version)
           throws DorriRiaException
   {
      return new EKey(type, universe, org, name, Version.newTag(version));
   }

   /**
    * Type and version stay null, so methods that dereference version, such as withRevision and
    * asLibraryPath, cannot be used on these keys.
    */
   public static EKey newUnversioned(String universe, String org, String name)
   {
      return new EKey(null, universe, org, name, null);
   }

   public EKey(ElementType type, String universe, String org, String name, Version version)
   {
      this.type = type;
      this.universe = universe;
      this.org = org;
      this.name = name;
      this.version = version;
   }

   public EKey withOrg(String newOrg)
   {
      return new EKey(type, universe, newOrg, name, version);
   }

   public EKey withVersion(Version version)
   {
      return new EKey(type, universe, org, name, version);
   }

   public EKey withTag(String tag)
   {
      return withVersion(Version.newTag(tag));
   }

   public EKey withRevision(String revision)
   {
      return withVersion(version.withRevision(revision));
   }

   public EKey withType(ElementType type)
   {
      return new EKey(type, universe, org, name, version);
   }

   public String getDefaultWorkspaceName()
   {
      return org + "-" + name;
   }

   public boolean isDefaultUniverse()
   {
      return universe == null;
   }

   public String fullname()
   {
      return org + "-" + name;
   }

   public String fullnameAndVersion()
   {
      String r = fullname();
      if (version != null)
      {
         r = r + "-" + version;
      }
      return r;
   }

   /**
    * Example: universe dorriria, org acme, name tools and tag 1.0 give dorriria/acme-tools-1.0; a
    * null version or universe drops that part.
    */
   public String fullnameAndVersionAndUniverse()
   {
      String r = fullnameAndVersion();
      if (universe != null)
      {
         r = universe + "/" + r;
      }
      return r;
   }

   public String toString()
   {
      return StringUtil.rpad(9, type + "") + " " + fullnameAndVersionAndUniverse();
   }
   
   public File getSubDirectory(File libraryDir)
   {
      return new File(libraryDir, asLibraryPath());
   }

   /**
    * Tags give fullname/tag/ and revisions give fullname/branch/revision/, for example
    * acme-tools/trunk/head/ for head on trunk; the trailing slash is part of the result.
    */
   public String asLibraryPath()
   {
      if (version.isTag())
         return fullname() + "/" + version.getTag() + "/";
      else
         return fullname() + "/" + version.getBranch() + "/" + version.getRevision() + "/";
   }

   public int hashCode()
   {
      return ObjectUtil.hashOf(type) + ObjectUtil.hashOf(universe) + ObjectUtil.hashOf(org) + ObjectUtil.hashOf(name)
              + ObjectUtil.hashOf(version);
   }

   public boolean equals(Object obj)
   {
      EKey b = (EKey) obj;
      return ObjectUtil.areEqual(type, b.type) && ObjectUtil.areEqual(universe, b.universe)
              && ObjectUtil.areEqual(org, b.org) && ObjectUtil.areEqual(name, b.name)
              && ObjectUtil.areEqual(version, b.version);
   }

   public String getOrg()
   {
      return org;
   }

   public String getName()
   {
      return name;
   }

   public ElementType getType()
   {
      return type;
   }

   public IVersion getVersion()
   {
      return version;
   }
}
