package dorriria.api.repo;

import java.util.List;

/** A checked-out working copy of a source repository. */
public abstract class AbstractWorkingCopy {

    public abstract IRepository getRepository();

    /** makes the working copy ignore the given file patterns */
    public abstract void addIgnores(List<String> patterns);
}
