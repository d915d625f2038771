package nus.dtn.api.linklayer;

parcelable ReceivedMessage;
