package app.comm.session;

import app.m1x.submit.Identifiable;
import app.m1x.submit.ApiResponseBody;
import com.belroren.mcommons.model.User;

/**
  Provides common functionality for entity models.
  
*/
public abstract class BaseSource implements Identifiable  {
    public AbstractServiceLocator session; 
    /**
      User associated with this model.
    */    
    public User user;

    public CommunicationHelper reader;

    public BaseSource() {
        // Every instance takes the AbstractServiceLocator instance at construction.
        this.session = AbstractServiceLocator.getInstance();
    }

    public boolean matches(String summaryField, String idField, String filterValue, ApiResponseBody mem, int m, String id, int a) {
        // By default nothing matches; subclasses override this to filter.
        return false;
    }

    public abstract int getVersion();

    public abstract String[] getColumns();

    public abstract String getSourceName();

    @Override 
    public String getName() {
        // reader must be set before this call, or a NullPointerException follows.
        return reader.getName();
    }

    public void reset() {
    }

}
