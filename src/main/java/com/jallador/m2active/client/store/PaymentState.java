/*
 * Progress of a Payment, saved by name through Payment.stateToName and read back through
 * stateFromName.
 */
package com.jallador.m2active.client.store;

enum PaymentState {
	Idle,
	BackendInitSent,
	BackendInitSuccess,
	BackendInitError,
	StorePaymentRequestSent,
	StorePaymentSuccess,
	StorePaymentError,
	BackendRegisterSent,
	BackendRegisterSuccess,
	BackendRegisterError,
	BackendRegisterBackOffError,
	BackendRegisterDenied,
	PaymentComplete
}
