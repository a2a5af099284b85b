-- PostgreSQL schema of the pusu database: the tables and columns that data/PusuDatabase uses.

CREATE TABLE settings (
    name  varchar(64) PRIMARY KEY,
    value varchar(256) NOT NULL
);

-- logging_level: debug, info, warn, error or fatal; max_items caps every notification;
-- min_send_interval is in whole seconds (above 0); server_feed_name is never fetched.
INSERT INTO settings (name, value) VALUES
    ('logging_level', 'info'),
    ('max_items', '20'),
    ('min_send_interval', '60'),
    ('server_feed_name', 'pusu');

-- update_interval in seconds; status is one of PusuDatabase.FeedStatus.
CREATE TABLE feeds (
    name            varchar(256) PRIMARY KEY,
    url             varchar(1024) NOT NULL,
    update_interval integer NOT NULL DEFAULT 600,
    status          varchar(32) NOT NULL DEFAULT 'not yet updated',
    last_updated    timestamp
);

CREATE TABLE articles (
    guid        serial PRIMARY KEY,
    title       text NOT NULL,
    description text,
    pub_date    timestamp NOT NULL,
    link        varchar(1024) NOT NULL,
    comments    varchar(1024),
    feed        varchar(256) NOT NULL REFERENCES feeds (name) ON DELETE CASCADE
);

-- server_tag is the To tag given to the client; its sequence is clients_server_tag_seq.
CREATE TABLE clients (
    server_tag    serial PRIMARY KEY,
    tag           varchar(256),
    call_id       varchar(256) NOT NULL,
    contact       varchar(1024) NOT NULL,
    expires       timestamp NOT NULL,
    outbound_cseq integer NOT NULL
);

-- articles_from is 'beginning' or 'end'; type is 'rss' or 'atom'.
CREATE TABLE subscriptions (
    id             serial PRIMARY KEY,
    client         integer NOT NULL REFERENCES clients (server_tag) ON DELETE CASCADE,
    feed           varchar(256) NOT NULL REFERENCES feeds (name) ON DELETE CASCADE,
    min_interval   integer NOT NULL,
    since          timestamp NOT NULL,
    until          timestamp,
    max_items      integer NOT NULL,
    articles_from  varchar(16) NOT NULL,
    type           varchar(16) NOT NULL,
    last_sent_time timestamp,
    last_sent_item integer
);
