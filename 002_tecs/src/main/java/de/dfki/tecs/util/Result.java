/*
 * Holds the outcome of an operation as either a success with a value or a failure with an
 * exception, tagged by a private enum. Static factories build either case. The on-callbacks run a
 * consumer only for the matching case and return the same object for chaining. The getters throw
 * IllegalStateException when asked for the part the other case lacks.
 */
package de.dfki.tecs.util;

import java.util.function.Consumer;

public class Result<V> {

    private V value;
    private Exception ex;
    private Type type;
    public static Void void_object = null;

    private enum Type {
        Success,
        Failure
    }

    private Result(Type type) {
        this.type = type;
    }

    /**
     * Builds a failure that has no exception, so getError on it returns null.
     */
    public static <T> Result<T> Failure() {
        return new Result<>(Type.Failure);
    }

    public static <T> Result<T> Success(T value) {
        Result<T> result = new Result<>(Type.Success);
        result.value = value;
        return result;
    }

    public Result(Type type, Exception ex) {
        this.type = type;
        this.ex = ex;
    }

    public Result(Type type, V value) {
        this.type = type;
        this.value = value;
    }

    public boolean failed() {
        return type == Type.Failure;
    }

    public boolean successful() {
        return type == Type.Success;
    }

    /**
     * This is the same as successful, so a success whose value is null still counts as present.
     */
    public boolean present() {
        return successful();
    }

    public Result<V> onFailure(Consumer<Result<V>> consumer) {
        if(failed()) {
            consumer.accept(this);
        }
        return this;
    }

    public Result<V> onSuccess(Consumer<Result<V>> consumer) {
        if(successful()) {
            consumer.accept(this);
        }
        return this;
    }

    public V getValue(){
        if(!successful()) {
            throw new IllegalStateException("can't get value from Result if it did not succeed");
        }
        return value;
    }

    public static <V> Result<V> success(V value) {
        return new Result<>(Type.Success, value);
    }

    public static <V> Result<V> failure(Exception ex) {
        return new Result<>(Type.Failure, ex);
    }

    public static <V> Result<V> failure(String cause) {
        return new Result<V>(Type.Failure, new Exception(cause));
    }

    public Exception getError() {
        if(!failed()) {
            throw new IllegalStateException("can't get error cause from Result if it did not fail");
        }
        return ex;
    }

    /**
     * Wraps the current void_object, which starts as null, as the success value.
     */
    public static Result<Void> emptySuccess() {
        return success(void_object);
    }

    public static Result<Void> emptyFailure(Exception ex) {
        return failure(ex);
    }
}
