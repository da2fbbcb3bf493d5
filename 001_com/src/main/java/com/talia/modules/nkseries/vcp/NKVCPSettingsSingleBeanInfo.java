/*
 * Supplies JavaBeans introspection metadata for NKVCPSettingsSingle. It returns a bean descriptor
 * with no customizer and a fixed array of eleven property descriptors. Seven of those properties
 * are marked bound, so tools should expect property change events for them. Any introspection
 * failure is turned into an Error.
 */
package com.talia.modules.nkseries.vcp;

import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class NKVCPSettingsSingleBeanInfo extends SimpleBeanInfo {
    private static final Class beanClass = NKVCPSettingsSingle.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // A new descriptor is built on every call, and the null customizer class means no
        // customizer is registered.
        return new SettingsBeanDescriptor(beanClass, null);

    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Each PropertyDescriptor(name, class) looks up the standard isX/getX and setX
            // accessors on the bean, and throws IntrospectionException if they are not found.
            PropertyDescriptor numIns = new PropertyDescriptor("numIns", beanClass);
            PropertyDescriptor numOuts = new PropertyDescriptor("numOuts", beanClass);
            PropertyDescriptor numLevels = new PropertyDescriptor("numLevels", beanClass);

            PropertyDescriptor serialNum = new PropertyDescriptor("serialNum", beanClass);

            PropertyDescriptor inputs = new PropertyDescriptor("inputs", beanClass);
            PropertyDescriptor outputs = new PropertyDescriptor("outputs", beanClass);
            PropertyDescriptor levels = new PropertyDescriptor("levels", beanClass);
            PropertyDescriptor nkAddress = new PropertyDescriptor("nkAddress", beanClass);
            PropertyDescriptor protectEnabled = new PropertyDescriptor("protectEnabled", beanClass);
            PropertyDescriptor mcEnabled = new PropertyDescriptor("mcEnabled", beanClass);
            PropertyDescriptor virtualEnabled = new PropertyDescriptor("virtualEnabled", beanClass);

            numIns.setBound(true);
            numOuts.setBound(true);
            numLevels.setBound(true);
            nkAddress.setBound(true);
            protectEnabled.setBound(true);
            mcEnabled.setBound(true);
            virtualEnabled.setBound(true);

            // Array order is the order introspection tools see; serialNum, inputs, outputs and
            // levels stay unbound.
            PropertyDescriptor[] rv = {serialNum, numIns, numOuts, numLevels, inputs, outputs, levels, nkAddress, protectEnabled, mcEnabled, virtualEnabled};
            return rv;
        } catch (IntrospectionException e) {
            // The failure is rethrown as an unchecked Error, so callers never receive partial
            // property metadata.
            throw new Error(e.toString());
        }
    }

    /**
     * Passes its arguments straight to BeanDescriptor and adds no behaviour of its own.
     */
    private class SettingsBeanDescriptor extends BeanDescriptor {

        public SettingsBeanDescriptor(Class beanClass, Class customizerClass) {
            super(beanClass, customizerClass);

        }
    }
}
