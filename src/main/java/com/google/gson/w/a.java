package com.google.gson.w;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
    final int c;
    final Class<? super T> a_4;
    final Type b_3;

    protected a() {
        this.b_3 = b(getClass());
        this.a_4 = (Class<? super T>) $Gson$Types.getRawType(this.b_3);
        this.c = this.b_3.hashCode();
    }

    a(Type type) {
        com.google.gson.internal.$Gson$Preconditions.checkNotNull(type);
        this.b_3 = $Gson$Types.canonicalize(type);
        this.a_4 = (Class<? super T>) $Gson$Types.getRawType(this.b_3);
        this.c = this.b_3.hashCode();
    }

    public static <T> a<T> a(Class<T> clazz) {
        return new a<>(clazz);
    }

    public static a<?> a(Type type) {
        return new a<>(type);
    }

    static Type b(Class<?> cls) {
        Type genericSuperclass = cls.getGenericSuperclass();
        if (genericSuperclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        return $Gson$Types.canonicalize(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
    }

    public final Class<? super T> a() {
        return this.a_4;
    }

    public final Type b() {
        return this.b_3;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof a) && $Gson$Types.equals(this.b_3, ((a) obj).b_3);
    }

    @Override
    public final int hashCode() {
        return this.c;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(this.b_3);
    }
}
