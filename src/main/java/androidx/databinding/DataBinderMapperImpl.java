package androidx.databinding;

/**
 * Mapper that DataBindingUtil loads by name; it hands every layout lookup to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.ralvinia.smartcircle.remoteds.DataBinderMapperImpl());
    }
}
