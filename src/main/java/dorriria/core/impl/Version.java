/*
 * Represents either a tag or a revision on a branch, holding the tag or revision text in one field
 * and telling the two apart by whether branch is null. The revision factories turn an empty branch
 * into trunk and an empty revision into head. A version counts as moving when its revision is head
 * or its text is working.
 */
package dorriria.core.impl;

import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

public class Version implements IVersion
{
   private final String branch;
   private final String version;

   public static Version newTag(String version)
   {
      return new Version(null, version);
   }

   public static Version newRevision(String revision)
   {
      return newRevision("trunk", revision);
   }

   public static Version newRevision(String branch, String revision)
   {
      if (StringUtil.isEmptyString(branch))
         branch = "trunk";
      if (StringUtil.isEmptyString(revision))
         revision = "head";
      return new Version(branch, revision);
   }

   private Version(String branch, String version)
   {
      this.branch = branch;
      this.version = version;
   }

   /**
    * A tag becomes a revision on trunk and its tag text is dropped, so tag 1.0 with revision 42
    * yields trunk revision 42; unlike newRevision, an empty revision is not turned into head.
    */
   public Version withRevision(String revision)
   {
      String branch = this.branch;
      if (branch == null)
         branch = "trunk";
      return new Version(branch, revision);
   }

   /** A version without a branch is a tag */
   public boolean isTag()
   {
      return branch == null;
   }

   public boolean isWorking()
   {
      return "working".equals(version);
   }

   public boolean isHead()
   {
      return "head".equals(getRevision());
   }

   public boolean isMoving()
   {
      return isHead() || isWorking();
   }

   public String getBranch()
   {
      return branch;
   }

   public String getRevision()
   {
      return isTag() ? null : version;
   }

   public String getTag()
   {
      return isTag() ? version : null;
   }

   public int hashCode()
   {
      return ObjectUtil.hashOf(branch) + ObjectUtil.hashOf(version);
   }

   public boolean equals(Object obj)
   {
      if (!(obj instanceof Version))
         return false;
      Version b = (Version) obj;
      return ObjectUtil.areEqual(branch, b.branch) && ObjectUtil.areEqual(version, b.version);
   }

   /**
    * Example: trunk revision 42 prints rev_42, branch fix at revision 42 prints branch_fix-rev_42,
    * and a tag prints its bare text.
    */
   public String toString()
   {
      if (!isTag())
      {
         String r = "rev_" + getRevision();
         if (!"trunk".equals(branch))
         {
            r = "branch_" + branch + "-" + r;
         }
         return r;
      }
      else
      {
         return version;
      }
   }
}
