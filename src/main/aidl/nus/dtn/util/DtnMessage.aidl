package nus.dtn.util;

parcelable DtnMessage;
