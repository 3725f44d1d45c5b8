/*
 * Receives pivot error codes through onError, each one of the two EType constants: circular
 * reference or too many items.
 */
package pivot;

import sheet.core.ShortValue;

import java.util.EventListener;

public interface PivotErrorListener extends EventListener {

    void onError(EType code);
    
    //-----------------------
    //  class EType
    //-----------------------
    
    public final class EType extends ShortValue {
    
        public static final EType eCircularReference =   new EType();
        public static final EType eTooManyItems =        new EType();
        
    }
}
