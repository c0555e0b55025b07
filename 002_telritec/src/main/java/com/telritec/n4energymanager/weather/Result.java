/*
 * Carries either a value or a failure message with an optional cause, letting the weather calls
 * report errors without throwing. Callers check isSuccess or isFailure first, because getValue,
 * asSuccess and asFailure cast and throw ClassCastException on the other kind.
 */
package com.telritec.n4energymanager.weather;

abstract class Result<T> {


    static <T>  Result<T> ok(T message) {
        return Success.of(message);
    }

    static <T>  Result<T> fail(String msg, Throwable err){
        return Failure.of(msg,err);
    }

    /**
     * The cause is left null.
     */
    static <T>  Result<T> fail(String msg){
        return Failure.of(msg,null);
    }

    public boolean isSuccess(){
        return this instanceof Success;
    }

    /**
     * Success overrides this, so only a Failure reaches this cast, which throws
     * ClassCastException.
     */
    public T getValue(){
        return ((Result.Success<T>)this).value;
    }

    public Failure<T> asFailure() {
        return ((Result.Failure<T>)this);
    }

    public Success<T> asSuccess() {
        return ((Result.Success<T>)this);
    }

    public boolean isFailure(){
        return this instanceof Failure;
    }

    static class Success<T> extends Result<T> {
        private T value;

        @Override
        public T getValue(){
            return value;
        }

        public static <T>  Success<T> of(T message) {
            Success<T> s = new Success<>();
            s.value = message;
            return s;
        }
    }

    static class Failure<T> extends Result<T> {
        private String msg ;
        private Throwable err;

        public String getMsg() {
            return msg;
        }

        public Throwable getErr() {
            return err;
        }

        public static <T>  Failure<T> of(String msg, Throwable err) {
            Failure<T> f = new Failure<>();
            f.msg = msg;
            f.err = err;
            return f;
        }
    }

}
