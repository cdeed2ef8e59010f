package androidx.databinding;

/**
 * DataBindingUtil's static initializer does `new androidx.databinding.DataBinderMapperImpl()`; the data
 * binding compiler normally generates this class. Without the compiler, the app provides it and adds
 * the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new com.evrizo.mobile.android.DataBinderMapperImpl());
    }
}
