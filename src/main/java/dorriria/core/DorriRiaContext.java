/*
 * Scopes repository definitions for one element and declaration kind, or the root builtin scope,
 * and chains to parent contexts through PObject prototypes. It turns Xml.Select entries into EKeys
 * and resolves those keys to elements, caching each result per source and key. Fixed versions go
 * straight to the library. Moving versions go through resolveMoving, which may use a workspace
 * element or pick a revision first. It also reads and writes an upstream-revisions JSON map in the
 * element's meta directory.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.ExceptionContext;
import dorriria.core.util.PObject;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DorriRiaContext extends ExceptionContext {
  /**
   * builtin is the root context with no element; main and build choose the declaration file name
   * in filename().
   */
  static enum Type {
    builtin,
    main,
    build;
  }

  /**
   * Slot indexes into pobjs; SIZE is the slot count, and only the repositories slot exists.
   */
  private static final int REPOSITORIES = 0;
  private static final int SIZE = 1;
  private final PObject[] pobjs = new PObject[SIZE];
  {
    for (int i = 0; i < SIZE; ++i) {
      pobjs[i] = new PObject();
    }
  }

  final ElementResolver resolver;
  public final Element element;
  final Type type;

  private DorriRiaContext(ElementResolver resolver, Element element, Type type) {
    this.resolver = resolver;
    this.element = element;
    this.type = type;
  }

  public DorriRiaContext(ElementResolver resolver) {
    this(resolver, null, Type.builtin);
  }

  public DorriRiaContext(Element element, Type type) {
    this(element.resolver, element, type);
  }

  /**
   * Prefixes exception text with the element, or nothing for the builtin context.
   */
  @Override
  public String getExceptionPreface() {
    return element == null ? "" : element.toString() + "\n";
  }

  private List<DorriRiaContext> parents = new LinkedList<DorriRiaContext>();

  /**
   * True only after init has added at least one parent; the builtin root never gets parents.
   */
  public boolean isInited() {
    return parents.size() > 0;
  }

  /**
   * For each slot, the parents' PObjects are passed as prototypes in the collection's iteration
   * order; calling init again adds more parents.
   */
  public void init(Collection<DorriRiaContext> parentContexts) {
    parents.addAll(parentContexts);
    for (int i = 0; i < SIZE; ++i) {
      PObject[] prototypes = new PObject[parentContexts.size()];
      int j = 0;
      for (DorriRiaContext parentContext : parentContexts) {
        prototypes[j] = parentContext.pobjs[i];
        ++j;
      }
      pobjs[i].addPrototypes(prototypes);
    }
  }

  public RepositoryRef getRepository(String key) {
    return (RepositoryRef) pobjs[REPOSITORIES].get(key);
  }

  public void addRepository(RepositoryRef value) {
    pobjs[REPOSITORIES].put(value.name, value);
  }

  /**
   * A Source reference is chosen for source repositories, because resolveMoving casts non-local
   * references to RepositoryRef.Source.
   */
  public void addRepository(String name, IRepository repository, String defaultOrg) {
    RepositoryRef repoRef;
    if (repository instanceof AbstractSourceRepository) {
      repoRef = new RepositoryRef.Source(this, name, (AbstractSourceRepository) repository, defaultOrg);
    } else {
      repoRef = new RepositoryRef(this, name, repository, defaultOrg);
    }
    addRepository(repoRef);
  }

  /**
   * "system" yields null, which newElementKey treats by using the source name as the universe. An
   * unknown name is an Error in a context without parents and a reported problem otherwise.
   */
  public RepositoryRef lookupRepository(String source) throws DorriRiaException {
    if ("system".equals(source)) {
      return null;
    }
    RepositoryRef repo = getRepository(source);
    if (repo == null) {
      if (!isInited()) {
        throw new Error("!" + this + " " + source);
      }
      throw DorriRiaException.newProblem("Bad source, no repository defined in scope '" + this + "'for '" + source + "'");
    }
    return repo;
  }

  public EKey newModuleKey(Xml.Select select) throws DorriRiaException {
    return newElementKey(ElementType.module, select);
  }

  /**
   * With source "local", the org (when absent) and the universe come from this context's element,
   * so this needs a context that has an element. Otherwise the repository supplies the universe
   * and the default org. A select with a version gives a versioned key; without one, a key from
   * branch and revision.
   */
  public EKey newElementKey(ElementType type, Xml.Select select) throws DorriRiaException {
    String source = select.source;
    String name = select.name;
    String org = select.org;
    String universe;
    if ("local".equals(select.source)) {
      if (org == null) {
        org = element.key.org;
      }
      universe = element.key.universe;
    } else {
      RepositoryRef repoRef = lookupRepository(select.source);
      if (repoRef == null) {
        universe = source;
      } else {
        universe = repoRef.getUniverse();
        if (org == null) {
          org = repoRef.getDefaultOrg();
        }
      }
    }
    if (select.version != null) {
      return EKey.newVersioned(type, universe, org, name, select.version);
    }
    return EKey.newRevision(type, universe, org, name, select.branch, select.revision);
  }

  /**
   * (source, key) -> Element
   */
  private Map<Pair<String, EKey>, Element> resolvedElements = new HashMap<Pair<String, EKey>, Element>();

  /**
   * Caches per source and key, so the same key reached through different sources is resolved
   * separately.
   */
  public Element resolveElement(String source, EKey dkey) throws DorriRiaException {
    Pair<String, EKey> key = new Pair<String, EKey>(source, dkey);
    Element r = resolvedElements.get(key);
    if (r == null) {
      r = resolveElement_(source, dkey);
      resolvedElements.put(key, r);
    }
    return r;
  }

  private Element resolveLibraryPart(IRepository repo, EKey key) throws DorriRiaException {
    return resolver.resolveLibraryPart(new RepositoryContext(repo), key);
  }
  
  private Element resolveElement_(String source, EKey dkey) throws DorriRiaException {
    RepositoryRef repoRef = lookupRepository(source);
    if (dkey.version.isMoving()) {
      return resolveMoving(repoRef, dkey);
    } else {
      return resolveLibraryPart(repoRef.getRepository(), dkey);
    }
  }

  /**
   * From a workspace element, an existing workspace project is used directly when the source is
   * "local". For other sources, it is used only when the repository was declared in a workspace
   * element's context, after pinning that revision to the workspace. Otherwise a revision is
   * chosen: for non-local sources from the source reference (refreshed in the workspace, expected
   * fixed elsewhere). For "local" it is the repository head in the workspace, or this element's
   * own revision in the library. The key's version is then rebased onto that revision and resolved
   * as a library part.
   */
  public Element resolveMoving(RepositoryRef repoRef, EKey dkey) throws DorriRiaException {
    boolean local = "local".equals(repoRef.name);
    if (element.isWorkspace()) {
      Element we = resolver.resolveWorkspaceElement(dkey);
      if (we != null) {
        if (local) {
          return we;
        }
        RepositoryRef.Source srepoRef = (RepositoryRef.Source) repoRef;
        if (srepoRef.context.element.isWorkspace()) {
          srepoRef.setFixedRevisionToWorkspace(this, dkey);
          return we;
        }
      }
    }
    String revision;
    if (!local) {
      RepositoryRef.Source srepoRef = (RepositoryRef.Source) repoRef;
      if (element.isWorkspace()) {
        revision = srepoRef.getUpdatedFixedRevision(this, dkey);
      } else {
        revision = srepoRef.expectFixedRevision();
      }
    } else {
      if (element.isWorkspace()) {
        if (repoRef.getRepository() == null) {
          throw DorriRiaException.newProblem("'" + element.key
              + "' not connected to a repository, and cannot resolve local depondency '" + dkey + "' in the workspace");
        }
        RepositoryRef.Source srepoRef = (RepositoryRef.Source) repoRef;
        revision = DorriRiaUtil.getHeadRevision(srepoRef.getRepository());
      } else {
        revision = element.key.version.getRevision();
      }
    }
    Version v2 = dkey.version.withRevision(revision);
    EKey dkey2 = dkey.withVersion(v2);
    return resolveLibraryPart(repoRef.getRepository(), dkey2);
  }

  /**
   * Keeps the name "upstream.revisions" if that file already exists; otherwise the name is built
   * from this context's declaration file name.
   */
  private File getUpstreamRevisionsFile() {
    File metaDir = element.getMetaDirectory();
    // the older file name is used if that file exists
    File old = new File(metaDir, "upstream.revisions");
    if (old.exists()) {
      return old;
    }
    String filename = FileUtil.removeSuffix(filename()) + ".revisions";
    return new File(metaDir, filename);
  }

  /**
   * A missing file gives an empty map; any read or parse failure becomes an Error.
   */
  private Map<String, String> readUpstreamRevisions() {
    File f = getUpstreamRevisionsFile();
    if (!f.exists()) {
      return new HashMap<String, String>();
    }
    try {
      return JSONUtil.readMap(new FileReader(f));
    } catch (Exception e) {
      throw new Error(e);
    }
  }

  /**
   * Loaded on first getUpstreamRevisions; updateUpstreamRevisions replaces it before writing, so
   * the new map is held in memory even if the write fails.
   */
  private Map<String, String> upstreamRevisions;

  public Map<String, String> getUpstreamRevisions() {
    if (upstreamRevisions == null) {
      upstreamRevisions = readUpstreamRevisions();
    }
    return upstreamRevisions;
  }

  public void updateUpstreamRevisions(Map<String, String> upstreamRevisions) {
    this.upstreamRevisions = upstreamRevisions;
    File f = getUpstreamRevisionsFile();
    try {
      JSONUtil.writeObject(new FileWriter(f), upstreamRevisions);
    } catch (Exception e) {
      throw new RuntimeException("Unable to write: " + f, e);
    }
  }

  /**
   * Hash and equality use only element and type; resolver, parents and caches are ignored.
   */
  @Override
  public int hashCode() {
    return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(type);
  }

  @Override
  public boolean equals(Object obj) {
    DorriRiaContext b = (DorriRiaContext) obj;
    return ObjectUtil.areEqual(element, b.element)
        && ObjectUtil.areEqual(type, b.type);
  }

  public String filename() {
    switch (type) {
    case main:
      return DorriRiaUtil.elementType2xmlName(element.getType());
    case build:
      return DorriRiaUtil.elementType2buildXmlName(element.getType());
    case builtin:
      return "<builtin>";
    }
    throw new Error("!");
  }

  @Override
  public String toString() {
    return element + "," + filename();
  }
}
