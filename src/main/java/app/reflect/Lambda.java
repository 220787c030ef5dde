/*
 * Function base with an arity fixed at construction; its string form comes from
 * Reflection.renderLambdaToString, and a null result is rejected.
 */
package app.reflect;

import java.io.Serializable;

public abstract class Lambda implements FunctionWithArity, Serializable {
    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override // app.reflect.FunctionWithArity
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        String text = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNullExpressionValue(text, "renderLambdaToString(...)");
        return text;
    }
}
