package app.pool;

/**
 * 可用于验证对象状态的实用程序类。
 * <p>
 * {@link DefaultVerifier} 在对象已被释放后调用 {@link #verify()} 时抛出 {@link IllegalStateException}。
 */
public abstract class StateVerifier {
    public abstract void verify();

    public static class DefaultVerifier extends StateVerifier {
        /**
         * Volatile, so a flag set on one thread during acquire or release is seen by verify() on
         * another.
         */
        public volatile boolean released;
        @Override
        public void verify() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }

}
