/*
 * Builds object pools that fall back to a factory when the underlying pool is empty and run a
 * resetter on every instance handed back. wrapPool wraps any Pools.Pool in a FactoryPool.
 * simplePool backs it with a synchronized pool of the given size and a resetter that does nothing.
 * listPool backs it with twenty ArrayList slots whose lists are cleared on release. For Poolable
 * objects, acquire and release flip the released flag in the object's verifier, so verify() throws
 * between a release and the next acquire.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {
    /**
     * 创建一个固定大小的池，它使用给定的Factory创建新对象。
     *
     * @param size 池的最大大小。
     */
    public static <T extends Poolable> Pools.Pool<T> simplePool(int size, Factory<T> factory) {
        // The double cast lets the single Object-typed no-op resetter stand in for any T, which
        // works because its reset ignores the argument.
        return wrapPool(new Pools.SynchronizedPool<T>(size), factory, (Resetter<T>) (Resetter<?>) NOOP_RESETTER);
    }

    /**
     * 创建一个由ArrayList组成的池，池的最大大小为20。释放时列表会被清空。
     */
    public static <T> Pools.Pool<List<T>> listPool() {
        return wrapPool(new Pools.SynchronizedPool<List<T>>(20), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> object) {
                object.clear();
            }
        });
    }

    public static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object instance) {
            // Do nothing.
        }
    };

    /**
     * 接受一个现有池，一个工厂和一个重置器，并添加FactoryPool实例以将对象的创建和回收传递给给定的工厂和 Resetter。
     */
    public static <T> Pools.Pool<T> wrapPool(Pools.Pool<T> pool,
                                                    Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    public static final class FactoryPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public FactoryPool(Pools.Pool<T> pool, Factory<T> factory,
                           Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // The wrapped pool returns null when it holds nothing, so a new instance is created
            // and the pool itself never grows here.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((StateVerifier.DefaultVerifier) ((Poolable) result).getState()).released = false;
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((StateVerifier.DefaultVerifier) ((Poolable) instance).getState()).released = true;
            }
            // The state is reset and the flag set before the pool decides; a full pool returns
            // false and drops the instance, which then stays marked as released.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    /**
     * 可池化对象的接口，提供其状态校验器。
     */
    public interface Poolable {
        StateVerifier getState();
    }

    /**
     * 工厂类，用于在池中没有可用对象时创建新实例。
     * @param <T> 要创建的对象的类型。
     */
    public interface Factory<T> {
        /**
         * 实例化一个T的新对象并返回它
         */
        T create();
    }

    /**
     * 在对象释放到池中时调用，可用于重置对象的状态。
     * @param <T> 要重置的对象类型。
     */
    public interface Resetter<T> {
        /**
         * 在释放到池中之前重置所有状态在输入对象上。
         */
        void reset(T object);
    }
}
