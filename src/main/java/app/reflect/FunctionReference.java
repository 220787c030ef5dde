/*
 * Function reference with a fixed arity whose flags word is split: the low bit chooses how the
 * owner is resolved and the remaining bits are kept for equality. Two references are equal when
 * name, signature, remaining flags, arity, bound receiver and owner all match.
 */
package app.reflect;

import app.callables.CallableInfo;
import app.callables.FunctionInfo;

public abstract class FunctionReference extends CallableReference implements FunctionWithArity, FunctionInfo {
    private final int arity;
    private final int flags;

    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        // Example: flags 3 gives ownerIsContainer true and a stored flags value of 1.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
        this.flags = flags >> 1;
    }

    @Override // app.reflect.FunctionWithArity
    public int getArity() {
        return this.arity;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof FunctionReference) {
            FunctionReference functionReference = (FunctionReference) obj;
            return getName().equals(functionReference.getName()) && getSignature().equals(functionReference.getSignature()) && this.flags == functionReference.flags && this.arity == functionReference.arity && Intrinsics.areEqual(getBoundReceiver(), functionReference.getBoundReceiver()) && Intrinsics.areEqual(getOwner(), functionReference.getOwner());
        }
        // Any other FunctionInfo is compared against this reference's reflected form, so that
        // object's equals decides.
        if (obj instanceof FunctionInfo) {
            return obj.equals(getReflected());
        }
        return false;
    }

    @Override // app.reflect.CallableReference
    protected CallableInfo computeReflected() {
        return Reflection.functionReferenceOf(this);
    }

    @Override
    public int hashCode() {
        // Only owner, name and signature feed the hash, so references that equals treats as the
        // same always hash alike.
        return (((getOwner() == null ? 0 : getOwner().hashCode() * 31) + getName().hashCode()) * 31) + getSignature().hashCode();
    }

    @Override
    public String toString() {
        CallableInfo reflected = getReflected();
        // When reflection resolves to this object itself, a fixed text is built instead, naming
        // "<init>" a constructor.
        if (reflected != this) {
            return reflected.toString();
        }
        return "<init>".equals(getName()) ? "constructor (Kotlin reflection is not available)" : "function " + getName() + " (Kotlin reflection is not available)";
    }
}
