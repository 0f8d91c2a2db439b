package ar.com.brarono.commons.rest.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Anotación para registrar en log lo que entra y lo que sale de un request o a un response de REST
 * Se registra en un archivo log.
 * 
 * Se agrega en la clase o en el método del endpoint.
 */
@NameBinding // asocia la anotación con los filtros que la declaran
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE, ElementType.METHOD })
public @interface ServerFileLogged {

}
