/*
 * Describes a callable by name, signature, owning class and optional bound receiver, and gets a
 * fuller reflected CallableInfo on demand through the subclass hook computeReflected. That result
 * is cached in a transient field, so it is not serialized and is computed again on first use after
 * deserialization. getOwner turns the stored class into a ContainerInfo through Reflection.
 */
package app.reflect;

import java.io.Serializable;

import app.callables.CallableInfo;
import app.callables.ContainerInfo;

public abstract class CallableReference implements CallableInfo, Serializable {
    /**
     * Shared serializable marker for references that have no bound receiver.
     */
    public static final Object NO_RECEIVER = NoReceiver.INSTANCE;
    private transient CallableInfo reflected;
    protected final Object receiver;

    // when set, the owner is resolved as a declaration container instead of a class
    private final boolean ownerIsContainer;
    private final String name;
    private final Class owner;
    private final String signature;

    private static class NoReceiver implements Serializable {

        private static final NoReceiver INSTANCE = new NoReceiver();
    }

    protected CallableReference(Object receiver, Class owner, String name, String signature, boolean ownerIsContainer) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.ownerIsContainer = ownerIsContainer;
    }

    /**
     * Only a null cache triggers computeReflected; every later call returns the stored value.
     */
    public CallableInfo getReflected() {
        CallableInfo cached = this.reflected;
        if (cached != null) {
            return cached;
        }
        CallableInfo computed = computeReflected();
        this.reflected = computed;
        return computed;
    }

    public Object getBoundReceiver() {
        return this.receiver;
    }

    public String getName() {
        return this.name;
    }

    public ContainerInfo getOwner() {
        Class cls = this.owner;
        if (cls == null) {
            return null;
        }
        // The constructor flag picks a declaration-container lookup over a class lookup for the
        // same stored class.
        return this.ownerIsContainer ? Reflection.declarationContainerOf(cls) : Reflection.kotlinClassOf(cls);
    }

    public String getSignature() {
        return this.signature;
    }

    protected abstract CallableInfo computeReflected();
}
