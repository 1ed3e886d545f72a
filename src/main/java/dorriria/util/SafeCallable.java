package dorriria.util;

/** A callable whose run() throws no checked exceptions. */
public abstract class SafeCallable<T> {

    public abstract T run();
}
