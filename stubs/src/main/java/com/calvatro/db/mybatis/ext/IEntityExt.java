package com.calvatro.db.mybatis.ext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.asm.ClassWriter;
import org.springframework.asm.Type;
import org.springframework.cglib.core.ClassEmitter;
import org.springframework.cglib.core.Constants;
import org.springframework.cglib.core.EmitUtils;
import org.springframework.cglib.core.ReflectUtils;

/** Stand-in for the maker's com.calvatro.db library: an entity carrying an extra "ext" value. */
public interface IEntityExt {

	Object getExt();

	void setExt(Object ext);

	/**
	 * A public subclass of target, named target + "$$Ext" in its package, with a no-arg
	 * constructor and an ext property implementing this interface; generated once per target.
	 * A target that already implements this interface is returned as is.
	 */
	@SuppressWarnings("unchecked")
	static <T> Class<T> extend(Class<T> target) {
		if (IEntityExt.class.isAssignableFrom(target)) {
			return target;
		}
		return (Class<T>) Holder.CLASSES.computeIfAbsent(target, t -> {
			String name = t.getName() + "$$Ext";
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			ClassEmitter ce = new ClassEmitter(cw);
			ce.begin_class(Constants.V1_8, Constants.ACC_PUBLIC, name, Type.getType(t),
					new Type[] {Type.getType(IEntityExt.class)}, Constants.SOURCE_FILE);
			EmitUtils.null_constructor(ce);
			ce.declare_field(Constants.ACC_PRIVATE, "ext", Constants.TYPE_OBJECT, null);
			EmitUtils.add_property(ce, "ext", Constants.TYPE_OBJECT, "ext");
			ce.end_class();
			try {
				return ReflectUtils.defineClass(name, cw.toByteArray(), t.getClassLoader(), t.getProtectionDomain(), t);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot extend " + t, e);
			}
		});
	}

	/** The generated classes by target. */
	final class Holder {
		static final Map<Class<?>, Class<?>> CLASSES = new ConcurrentHashMap<>();
	}
}
