/*
 * Finds by reflection the class that a subclass binds to a named type variable of a generic
 * superclass, following the binding through intermediate generic classes.
 */
package shz.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * 泛型工具
 */
public final class TypeHelp {

    private TypeHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取cls的父类链上superClass的类型变量typeVariableName所绑定的类，未绑定时返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superClass, String typeVariableName) {
        // 类型变量 -> 子类给出的实际类型
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        // Walks from cls up to superClass; when cls is superClass itself the loop never runs and
        // the result is null.
        for (Class<?> c = cls; c != null && c != superClass; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) continue;
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
            // An argument that is itself a type variable bound lower down is replaced by that
            // binding. For an anonymous subclass of Named<String>, where Named<X> extends a
            // generic base with X, X first maps to String, and then the base's variable, given as
            // X, maps to String too.
            for (int i = 0; i < vars.length; ++i) bound.put(vars[i], bound.getOrDefault(args[i], args[i]));
        }
        for (TypeVariable<?> var : superClass.getTypeParameters()) {
            if (!var.getName().equals(typeVariableName)) continue;
            Type type = bound.get(var);
            // A parameterized binding such as Request<?, ?> yields its raw class Request; a
            // binding that is still a type variable yields null.
            if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
            return type instanceof Class ? (Class<T>) type : null;
        }
        return null;
    }
}
