-- The tables of monitoring, and those of cluster management that it reads. Idempotent: applied at each start.
create schema if not exists cdk_admin;
create schema if not exists cdk_monitoring;

create table if not exists cdk_admin.shared_clusters (
    id uuid primary key,
    technical_id text not null unique,
    organization_id bigint not null,
    -- the cluster's metrics endpoint; null when monitoring is not configured
    monitoring text
);

create table if not exists cdk_admin.kafka_connect (
    cluster uuid not null references cdk_admin.shared_clusters (id) on delete cascade,
    technical_id text not null,
    primary key (cluster, technical_id)
);

create table if not exists cdk_admin.alert_v2 (
    alert_name text not null,
    cluster uuid not null references cdk_admin.shared_clusters (id) on delete cascade,
    updated_at timestamptz not null,
    updated_by text not null,
    status text,
    last_triggered_at timestamptz,
    alert_spec jsonb not null,
    disable boolean not null default false,
    __connect_name text generated always as (alert_spec ->> 'connectName') stored,
    constraint alert_v2_pkey primary key (alert_name, cluster),
    constraint alert_v2_cluster___connect_name_fkey foreign key (cluster, __connect_name)
        references cdk_admin.kafka_connect (cluster, technical_id)
);

create table if not exists cdk_monitoring.alert (
    id text primary key,
    cluster_id text not null,
    name text not null,
    description text not null,
    query text not null,
    is_builtin boolean not null,
    is_active boolean not null,
    elements text not null,
    updated_by text,
    updated_at timestamptz
);

create table if not exists cdk_monitoring.receiver (
    id text primary key,
    cluster_id text not null,
    channel_id text,
    is_active boolean not null,
    constraint receiver_unique_cluster unique (cluster_id)
);
