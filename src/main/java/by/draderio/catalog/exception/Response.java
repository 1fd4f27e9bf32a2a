/*
 * A plain holder for the error body the exception handler returns: a message, a stack summary
 * string and the request URI, set through the constructor or the setters and read back through the
 * getters.
 */
package by.draderio.catalog.exception;

public class Response {
    private String message;

    private String stack;

    private String uri;

    public String getMessage() {
        return message;
    }

    public String getStack() {
        return stack;
    }

    public String getUri() {
        return uri;
    }

    public void setMessage(final String message){
        this.message = message;
    }

    public void setStack(final String stack){
        this.stack = stack;
    }

    public void setUri(final String uri){
        this.uri = uri;
    }

    public Response(final String message, final String stack, final String uri){
        this.message = message;
        this.stack = stack;
        this.uri = uri;
    }
}
