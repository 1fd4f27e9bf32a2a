/*
 * Turns exceptions thrown by the catalog controllers into a Response body that carries the
 * message, an optional stack summary and the request URI, together with an HTTP status. Spring
 * picks the handler whose declared type is closest to the thrown exception, so each overload sees
 * only its own family. Validation errors and IllegalStateException give 400, missing entities 404
 * and duplicate keys 409. ICSException gives 400 with a short stack, and ResponseStatusException
 * keeps the status it carries.
 */
package by.draderio.catalog.exception;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.server.ResponseStatusException;

/**
 * Only controllers in by.draderio.catalog.controller are covered; exceptions thrown from other
 * packages are not mapped by these handlers.
 */
@ControllerAdvice(basePackages = "by.draderio.catalog.controller")
public class ExceptionHandlerController {


    @ExceptionHandler({ValidationException.class, MethodArgumentNotValidException.class})
    public ResponseEntity<Response> handleException(final Exception e, final HttpServletRequest request) {
        final Response response = new Response(e.getMessage(),"", request.getRequestURI());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                             .body(response);
    }

    @ExceptionHandler(EntityNotFoundException.class)
    public ResponseEntity<Response> handleException(final EntityNotFoundException e,
                                                        final HttpServletRequest request) {
        final Response response = new Response(e.getMessage(), "", request.getRequestURI());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
            .body(response);
    }

    @ExceptionHandler(DuplicateKeyException.class)
    public ResponseEntity<Response> handleException(final DuplicateKeyException e, final HttpServletRequest request) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(new Response(e.getMessage(), "", request.getRequestURI()));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<Response> handleException(final ResponseStatusException e, final HttpServletRequest request) {
        // The body takes the reason given when the exception was built, which may be null, rather
        // than getMessage, and the status comes from the exception itself.
        return ResponseEntity.status(e.getStatus()).body(new Response(e.getReason(), "", request.getRequestURI()));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Object> handleException(final IllegalStateException e, final HttpServletRequest request){
        final Response response = new Response(e.getMessage(), "", request.getRequestURI());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(response);
    }

    @ExceptionHandler(ICSException.class)
    public ResponseEntity<Object> handleException(final ICSException e, final HttpServletRequest request) {
        // Only the first three stack frames are reported
        String stack = "";
        // The loop walks the exception's own trace, recorded where it was created. Frames 0 and 1
        // get a trailing comma and frame 2 ends the loop, giving "f0, f1, f2"; a trace with only
        // two frames yields "f0, f1, ".
        for (int i = 0; i < e.getStackTrace().length; i++) {
            if (i >= 2) {
                stack += e.getStackTrace()[i].toString();
                break;
            } else {
                stack += e.getStackTrace()[i].toString() + ", ";
            }
        }
        final Response response = new Response(e.getMessage(), stack, request.getRequestURI());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(response);
    }
}
