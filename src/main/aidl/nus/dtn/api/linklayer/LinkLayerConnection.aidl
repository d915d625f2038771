package nus.dtn.api.linklayer;

parcelable LinkLayerConnection;
