package valueaccess

import kotlin.reflect.KProperty

/**
 * 只读属性的取值接口
 */
public interface PropertyValueGetter<in T, out V> {
    /**
     * 返回属性值,即去拿值
     * @param thisRef 属性所在的类实例
     * @param property 该属性的元数据
     */
    public operator fun getValue(thisRef: T, property: KProperty<*>): V
}
